/*
 * Tests the catalogue end to end against the stub server: grouping and counts, list filtering,
 * file names from Content-Disposition, downloading and unpacking, pausing and resuming, deleting,
 * local folders, reopening the last map, cleanup on close, progress reporting and rejecting a bad
 * zip. Most tests sign in first and then act on catalogue rows found by mapid.
 */
package gov.zj.leadingfigure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import gov.zj.leadingfigure.data.MapData;
import gov.zj.leadingfigure.network.DownLoadStatus;
import gov.zj.leadingfigure.network.ProgressListener;
import gov.zj.leadingfigure.network.ProgressResponseBody;
import gov.zj.leadingfigure.util.UnZipManager;
import gov.zj.leadingfigure.util.adpter.CatalogAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import mapserver.MapServer;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.Okio;

import org.junit.Test;

public class CatalogTest extends AppTest {

    private static String groupNum(MainActivity main, int group) {
        // Builds the group header outside any list just to read its count text.
        View view = catalog(main).getGroupView(group, false, null, null);
        return ((TextView) view.findViewById(R.id.group_num)).getText().toString();
    }

    @Test
    public void catalogueGroupsTheServedMapsByType() throws Exception {
        MainActivity main = signIn();
        CatalogAdapter adapter = catalog(main);
        // Three groups: the two types served by the stub, then the local group.
        assertEquals(3, adapter.getGroupCount());
        assertEquals("专题地图", adapter.getGroup(0));
        assertEquals("行政区划", adapter.getGroup(1));
        assertEquals("本地地图", adapter.getGroup(2));
        assertEquals("交通图", adapter.getChild(0, 1).name);
        // Counts read as downloaded over total, so before any download the second group shows 0/2,
        // and the local group shows no count.
        assertEquals("0/2", groupNum(main, 1));
        assertEquals("", groupNum(main, 2));
    }

    @Test
    public void listTakesAWhereClause() throws Exception {
        signIn();
        // Only the row count is checked: the stub answers this clause with four maps.
        assertEquals(4, Injection.provideRepository().list("state=done").blockingFirst().data.length);
    }

    @Test
    public void downloadNameComesFromTheDisposition() throws Exception {
        Set<String> names = new HashSet<>();
        // The listener only records the name onSave receives instead of saving anything.
        ProgressListener listener = new ProgressListener(null) {
            @Override
            public void onSave(Buffer buffer, long nowSize, String name) {
                names.add(name);
            }
        };
        // Quoted and unquoted filenames must both give 1001.zip, and a header with no filename is
        // expected to fail the read with an IOException.
        for (String disposition : new String[]{"attachment; filename=\"1001.zip\"", "attachment; filename=1001.zip", "attachment"}) {
            Response response = new Response.Builder().request(new Request.Builder().url(server.url()).build())
                    .protocol(Protocol.HTTP_1_1).code(200).message("OK").header("Content-Disposition", disposition)
                    .body(ResponseBody.create(MediaType.get("application/zip"), "zip")).build();
            try {
                // Reading the whole body drives onSave, the way the presenter's blackhole read
                // does.
                new ProgressResponseBody(response, listener).source().readAll(Okio.blackhole());
            } catch (IOException e) {
                // Only the header without a filename may throw.
                assertEquals("attachment", disposition);
            }
        }
        // A set holding just 1001.zip means both named forms gave that name and the bare header
        // gave none.
        assertEquals(Collections.singleton("1001.zip"), names);
    }

    @Test
    public void downloadedZipIsUnpackedAndCounted() throws Exception {
        MainActivity main = signIn();
        download(main, "1001");
        assertEquals(100, catalog(main).getChildHold("1001").downloadBar.getProgress());
        // The archive's contents land in Folder/1001, and the zip is removed after unpacking.
        assertTrue(new File(FigureApplication.Folder, "1001/Layers/conf.cdi").isFile());
        assertFalse(new File(FigureApplication.Folder, "1001.zip").exists());
        // The type group's count rises from 0/2 to 1/2.
        assertEquals("1/2", groupNum(main, 1));
    }

    @Test
    public void pausedDownloadResumesWhereItStopped() throws Exception {
        // A non-zero throttle is set so the download is still running when it is stopped; it is
        // cleared before resuming.
        MapServer.throttle = 20;
        MainActivity main = signIn();
        row(main, "1002").findViewById(R.id.iv_status).performClick();
        MapData.Data data = item(main, "1002");
        // Waits until more than 20000 bytes are saved, so the stop comes part way through the
        // file.
        waitFor(() -> data.completeSize > 20000);
        // A second click on the same icon stops the download.
        row(main, "1002").findViewById(R.id.iv_status).performClick();
        assertEquals(DownLoadStatus.STOPPED, data.status);
        // The two 200 ms sleeps check that no bytes arrive after the stop once in-flight writes
        // have settled.
        Thread.sleep(200);
        long stopped = data.completeSize;
        Thread.sleep(200);
        assertEquals(stopped, data.completeSize);
        // The file must still be partial so the resume below has work to do.
        assertTrue(stopped < data.fileSize);
        MapServer.throttle = 0;
        // Resuming uses completeSize as the Range start, and the result must equal the source byte
        // for byte, proving no gap or overlap.
        download(main, "1002");
        assertArrayEquals(Files.readAllBytes(new File(MAPS, "行政区划/1002.西湖区地图.png").toPath()),
                Files.readAllBytes(new File(FigureApplication.Folder, "1002/1002.png").toPath()));
    }

    @Test
    public void deletingADownloadedMapMakesItIdle() throws Exception {
        MainActivity main = signIn();
        download(main, "2001");
        // On a completed map the status icon deletes it, removing its folder and returning it to
        // IDLE.
        row(main, "2001").findViewById(R.id.iv_status).performClick();
        assertFalse(new File(FigureApplication.Folder, "2001").exists());
        assertEquals(DownLoadStatus.IDLE, item(main, "2001").status);
    }

    @Test
    public void localFolderOpensFromTheLocalGroup() throws Exception {
        // A folder beside the download folder is what Local reports as a local map.
        File local = new File(FigureApplication.Folder.getParentFile(), "西湖影像");
        local.mkdirs();
        Files.copy(new File(MAPS, "专题地图/2002.交通图.jpg").toPath(), new File(local, "map.jpg").toPath());
        MainActivity main = signIn();
        // Local maps form the third group.
        assertEquals(DownLoadStatus.LOCAL, catalog(main).getChild(2, 0).status);
        // The folder name serves as both mapid and title, and the image inside opens in the image
        // view.
        open(main, "西湖影像");
        assertEquals(View.VISIBLE, main.findViewById(R.id.image_view).getVisibility());
        assertEquals("西湖影像", ((TextView) main.findViewById(R.id.main_title)).getText().toString());
    }

    @Test
    public void lastMapOpensAgainForTheSameUser() throws Exception {
        MainActivity first = signIn();
        download(first, "1001");
        open(first, "1001");
        // controllers.get(1) is the main screen started by signIn; destroying it is like leaving
        // the app.
        controllers.get(1).pause().stop().destroy();
        // The same intent keeps the same user, and the added type extra is expected to expand its
        // group.
        MainActivity second = openMain(new Intent(first.getIntent()).putExtra("type", "专题地图"));
        // The map view becoming visible shows that the last opened map was restored.
        waitFor(() -> second.findViewById(R.id.map_view).getVisibility() == View.VISIBLE);
        assertEquals("杭州市影像图", ((TextView) second.findViewById(R.id.main_title)).getText().toString());
        assertTrue(((android.widget.ExpandableListView) second.findViewById(R.id.catalog_lsv)).isGroupExpanded(0));
    }

    @Test
    public void closingDeletesAnUnfinishedDownload() throws Exception {
        MapServer.throttle = 20;
        MainActivity main = signIn();
        row(main, "1002").findViewById(R.id.iv_status).performClick();
        // Any saved byte is enough, since it means the map's folder exists.
        waitFor(() -> item(main, "1002").completeSize > 0);
        row(main, "1002").findViewById(R.id.iv_status).performClick();
        // Destroying the main activity is expected to remove the folder of the stopped, partial
        // download.
        controllers.get(1).pause().stop().destroy();
        assertFalse(new File(FigureApplication.Folder, "1002").exists());
    }

    @Test
    public void progressIsPostedOncePerWholePercent() throws Exception {
        MainActivity main = signIn();
        MapData.Data data = item(main, "1002");
        // Setting the state by hand lets onSave be called directly without a network download.
        data.status = DownLoadStatus.DOWNLOADING;
        data.filetype = "png";
        // 250 of 1000 bytes is 25 percent, which reaches the row's bar through the main looper.
        main.mProgressListener.onSave(new Buffer().write(new byte[250]), 1000, "1002.PNG");
        waitFor(() -> ((ProgressBar) row(main, "1002").findViewById(R.id.download_bar)).getProgress() == 25);
        // Five more bytes make 255 of 1000, still 25 whole percent, so the progress stays at 25.
        main.mProgressListener.onSave(new Buffer().write(new byte[5]), 1000, "1002.PNG");
        assertEquals(25, data.progress);
        // Both chunks are written, 250 + 5 = 255 bytes, to 1002/1002.png even though onSave got
        // 1002.PNG.
        assertEquals(255, new File(FigureApplication.Folder, "1002/1002.png").length());
    }

    @Test
    public void badZipIsNotUnpacked() throws Exception {
        signIn();
        MapData.Data data = new MapData.Data();
        data.mapid = "9";
        // For data that is not a zip, ZipInputStream finds no entry, so unMapZip reports failure
        // and leaves no directory.
        Files.write(new File(FigureApplication.Folder, "9.zip").toPath(), "not a zip".getBytes());
        assertFalse(UnZipManager.unMapZip(null, data));
        assertFalse(new File(FigureApplication.Folder, "9").exists());
    }
}
