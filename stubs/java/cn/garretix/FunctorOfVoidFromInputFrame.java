package cn.garretix;

/**
 * Stand-in for the AR engine's frame handler type (the engine is not rebuilt).
 */
public interface FunctorOfVoidFromInputFrame {
    void invoke(InputFrame frame);
}
