/*
 * Checks how downloaded items are shown: a tiled map framed to its extent, an image behind a
 * progress bar, and a PDF rendered page by page in PDFActivity. Unreadable files must give the
 * load-fail toast. It also covers contrast mode, which adds a second pane, the side panel, which
 * hides through a negative end margin, and the two-press exit.
 */
package gov.zj.leadingfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.shizhefei.view.largeimage.LargeImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ShowTest extends AppTest {

    @Test
    public void tiledMapOpensFramedToItsExtent() throws Exception {
        MainActivity main = signIn();
        download(main, "1001");
        open(main, "1001");
        settle();
        MapView map = (MapView) main.findViewById(R.id.map_view);
        assertEquals(View.VISIBLE, map.getVisibility());
        assertEquals("1001", map.getLayer(0).getName());
        // In the MapView here, a set extent maps the screen centre to the extent's centre, so the
        // opened map must be framed on (120.15, 30.25).
        Point center = map.toMapPoint(map.getWidth() / 2f, map.getHeight() / 2f);
        assertEquals(120.15, center.getX(), 1e-9);
        assertEquals(30.25, center.getY(), 1e-9);
        Point corner = map.toMapPoint(0, 0);
        // The top-left corner must lie at or past x 119.9 and y 30.4, so the whole extent is on
        // screen. Scaling by the larger of the width and height ratios can only push the corner
        // further out; the epsilon allows for rounding.
        assertTrue(corner.getX() <= 119.9 + 1e-9 && corner.getY() >= 30.4 - 1e-9);
        screenshot(main, "tiled");
    }

    @Test
    public void imageOpensAndTheProgressBarGoes() throws Exception {
        MainActivity main = signIn();
        download(main, "1002");
        row(main, "1002").findViewById(R.id.left_block).performClick();
        // The bar must show right after the tap and be gone once loading is done.
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress_bar).getVisibility());
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
        LargeImageView image = (LargeImageView) main.findViewById(R.id.image_view);
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap shown = draw(image);
        // A centre pixel that differs from the corner pixel shows that something was drawn rather
        // than a blank view.
        assertTrue(shown.getPixel(image.getWidth() / 2, image.getHeight() / 2) != shown.getPixel(0, 0));
        screenshot(main, "image");
    }

    @Test
    public void unreadableImageShowsLoadFail() throws Exception {
        // Writes a .png holding plain text into a folder named "broken" next to
        // FigureApplication.Folder, so opening "broken" meets a file that cannot be decoded.
        File local = new File(FigureApplication.Folder.getParentFile(), "broken");
        local.mkdirs();
        Files.write(new File(local, "broken.png").toPath(), "no image".getBytes());
        MainActivity main = signIn();
        open(main, "broken");
        settle();
        assertEquals(main.getString(R.string.load_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void pdfOpensWithItsTitleAndPages() throws Exception {
        MainActivity main = signIn();
        download(main, "2001");
        open(main, "2001");
        // Opening a PDF starts PDFActivity instead of showing it in place, so the started intent
        // is launched to get that activity.
        PDFActivity pdf = start(PDFActivity.class, nextStarted());
        assertEquals("水系分布图", ((TextView) pdf.findViewById(R.id.pdf_title)).getText().toString());
        ViewGroup pages = (ViewGroup) pdf.findViewById(R.id.pdf_pages);
        assertEquals(2, pages.getChildCount());
        Bitmap page = ((BitmapDrawable) ((ImageView) pages.getChildAt(1)).getDrawable()).getBitmap();
        int pixel = page.getPixel(page.getWidth() / 2, page.getHeight() / 2);
        // The middle of the second page must be mostly blue with little red.
        assertTrue(Color.blue(pixel) > 150 && Color.red(pixel) < 50);
        screenshot(pdf, "pdf");
    }

    @Test
    public void brokenPdfShowsLoadFail() throws Exception {
        File file = new File(FigureApplication.Folder, "bad.pdf");
        Files.write(file.toPath(), "no pdf".getBytes());
        // PDFActivity takes the title and path as the extras "filename" and "filepath"; a file of
        // plain text must give the toast and no pages.
        PDFActivity pdf = start(PDFActivity.class, new Intent().putExtra("filename", "bad").putExtra("filepath", file.getPath()));
        assertEquals(pdf.getString(R.string.load_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) pdf.findViewById(R.id.pdf_pages)).getChildCount());
    }

    @Test
    public void contrastShowsASecondMapAndLeaves() throws Exception {
        MainActivity main = signIn();
        download(main, "1001");
        download(main, "1002");
        open(main, "1001");
        TextView contrast = (TextView) main.findViewById(R.id.contrast);
        contrast.performClick();
        ViewGroup group = (ViewGroup) main.findViewById(R.id.view_group);
        // Contrast adds a third child to the view group, and the map opened next must go into that
        // pane.
        assertEquals(3, group.getChildCount());
        open(main, "1002");
        settle();
        assertTrue(((ViewGroup) group.getChildAt(2)).getChildAt(0) instanceof LargeImageView);
        screenshot(main, "contrast");
        contrast.performClick();
        // Tapping contrast again must remove the pane and restore the label "双屏".
        assertEquals(2, group.getChildCount());
        assertEquals("双屏", contrast.getText().toString());
        // An image first, then the tiled map tapped in contrast: the map shows over the image.
        open(main, "1002");
        contrast.performClick();
        open(main, "1001");
        settle();
        View image = main.findViewById(R.id.image_view);
        Bitmap pane = draw((View) image.getParent());
        // MapView here draws only its background colour, so finding #AD6B42 at the centre of the
        // image's pane shows that the map is drawn on top of the image.
        assertEquals(Color.parseColor("#AD6B42"), pane.getPixel(image.getWidth() / 2, image.getHeight() / 2));
    }

    @Test
    public void sidePanelHidesAndShows() throws Exception {
        MainActivity main = signIn();
        View panel = main.findViewById(R.id.menu_section);
        int width = panel.getLayoutParams().width;
        main.findViewById(R.id.switch_btn).performClick();
        settle();
        // Hiding must set the panel's end margin to minus its own width; showing it again resets
        // the margin to 0.
        assertEquals(-width, ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).getMarginEnd());
        main.findViewById(R.id.switch_btn).performClick();
        settle();
        assertEquals(0, ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).getMarginEnd());
        download(main, "1001");
        open(main, "1001");
        long now = SystemClock.uptimeMillis();
        // A single move on the map must also hide the panel; the MapView here forwards moves to
        // its pan listener.
        main.findViewById(R.id.map_view).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, 50, 0));
        settle();
        assertEquals(-width, ((ViewGroup.MarginLayoutParams) panel.getLayoutParams()).getMarginEnd());
    }

    @Test
    public void secondBackPressLeaves() throws Exception {
        MainActivity main = signIn();
        // The first back press must only show the exit_app toast; the second must finish the
        // activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
