/*
 * Checks that ResMaster downloads its archives from the stub network and turns them into icons and
 * unpacked files. StubbedApp resets MainActivity.client to null before each test, so resources()
 * sets a fresh client before it creates and initialises a ResMaster.
 */
package de.telvono.rocketapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.telvono.rocketapp.stubs.StubNet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The downloaded archives as the icons are made from them. */
@RunWith(RobolectricTestRunner.class)
public class ResMasterTest extends StubbedApp {

    /**
     * Each call builds a new, initialised ResMaster, so tests share no ResMaster state.
     */
    static ResMaster resources() {
        MainActivity.client = new OkHttpClient();
        ResMaster res = new ResMaster(context());
        res.init();
        return res;
    }

    @Test
    public void aPokemonWithoutItsOwnIconIsDrawnWithThePlaceholderIcon() throws Exception {
        ResMaster res = resources();
        // Both archives are fetched in this order before any icon is requested; the progress
        // callbacks do nothing.
        res.downloadassetdata((max, progress) -> {});
        res.downloaddata((max, progress) -> {});
        // the archive holds icons 1 to 12 only
        assertNotNull(res.getImage(13, 0, 0, true, 1, true));
    }

    @Test
    public void anAssetArchiveWithSubfoldersIsUnpacked() throws Exception {
        // The zip is built in memory with explicit folder entries ending in "/" before the file
        // entry, so unpacking must handle folder entries and nested paths.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"assets/", "assets/badges/"}) zip.putNextEntry(new ZipEntry(name));
            zip.putNextEntry(new ZipEntry("assets/badges/gold.png"));
            zip.write(new byte[]{1, 2, 3});
        }
        // The default network from @Before is closed and replaced by one that answers
        // mapassets.example with the zip bytes; @After closes the reassigned field.
        net.close();
        net = StubNet.start(Map.of("mapassets.example", r -> new MockResponse().setBody(new Buffer().write(bytes.toByteArray()))));
        resources().downloadassetdata((max, progress) -> {});
        // The file is expected under "Assets" in the files directory, although the archive's top
        // folder is "assets".
        assertTrue(new File(context().getFilesDir(), "Assets/badges/gold.png").exists());
    }
}
