/*
 * Renders every page of the PDF at the path from the intent into a bitmap and stacks the pages as
 * full-width image views under the title. All rendering happens synchronously in onCreate.
 */
package gov.zj.leadingfigure;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import gov.zj.leadingfigure.util.Utils;

import java.io.File;
import java.io.IOException;

/**
 * 功能：PDF 地图，extras "filename" 为标题，"filepath" 为文件路径
 */
public class PDFActivity extends FullScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        findViewById(R.id.fake_status_bar).getLayoutParams().height = Utils.getStatusBarHeight(this);

        ((TextView) findViewById(R.id.pdf_title)).setText(getIntent().getStringExtra("filename"));
        LinearLayout pages = findViewById(R.id.pdf_pages);
        // The Android PDFBox port needs its resources initialised with a context before any
        // document is loaded.
        PDFBoxResourceLoader.init(getApplicationContext());
        try (PDDocument document = PDDocument.load(new File(getIntent().getStringExtra("filepath")))) {
            PDFRenderer renderer = new PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                // Scale 2 renders at twice the page's 72 dpi default, so 144 dpi, trading memory
                // for sharpness.
                Bitmap page = renderer.renderImage(i, 2f);
                ImageView view = new ImageView(this);
                view.setAdjustViewBounds(true);
                view.setImageBitmap(page);
                pages.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Pages added before the failure are dropped so a half-loaded document is not shown.
            pages.removeAllViews();
            Toast.makeText(this, R.string.load_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
