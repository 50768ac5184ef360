/*
 * The file is opened in the constructor, so a missing path throws FileNotFoundException there. The
 * page text uses the descriptor's stat size, for example "doc.pdf (2048 bytes)".
 */
package es.voghdev.pdfviewpager.library.a;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the PDF viewer's adapter (not served; a renderer is not rebuilt): it opens the file
 * and shows one page naming it and its size; a() closes the file.
 */
public class a extends PagerAdapter {
    private final Context context;
    private final File file;
    private final ParcelFileDescriptor descriptor;

    public a(Context context, String pdfPath) throws FileNotFoundException {
        this.context = context;
        this.file = new File(pdfPath);
        this.descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TextView page = new TextView(context);
        page.setGravity(Gravity.CENTER);
        page.setText(file.getName() + " (" + descriptor.getStatSize() + " bytes)");
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void a() {
        try {
            descriptor.close();
        } catch (IOException e) {
            Log.e("PdfAdapter", e.toString());
        }
    }
}
