package es.voghdev.pdfviewpager.library;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import java.io.FileNotFoundException;

/**
 * Stand-in for the PDF viewer library (not served; a renderer is not rebuilt): a plain ViewPager
 * whose adapter opens the file and shows a page for it.
 */
public class PDFViewPager extends ViewPager {
    public PDFViewPager(Context context, String pdfPath) throws FileNotFoundException {
        super(context);
        setAdapter(new es.voghdev.pdfviewpager.library.a.a(context, pdfPath));
    }
}
