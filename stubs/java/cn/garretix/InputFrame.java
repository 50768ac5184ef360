package cn.garretix;

/**
 * Stand-in for the AR engine's camera frame (the engine is not rebuilt).
 */
public class InputFrame {
}
