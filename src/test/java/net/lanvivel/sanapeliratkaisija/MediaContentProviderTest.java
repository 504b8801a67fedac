/*
 * Robolectric tests of the media provider through the content resolver. Any URI with one path
 * segment opens the file at MediaContentProvider.mediaFilePath read-only, even when "rw" is asked
 * for, while a two-segment URI gives FileNotFoundException.
 */
package net.lanvivel.sanapeliratkaisija;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaContentProviderTest {
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void anyOneSegmentUriServesTheMediaFileReadOnly() throws Exception {
        File file = File.createTempFile("media", ".mp4");
        Files.write(file.toPath(), "clip".getBytes(StandardCharsets.UTF_8));
        // The static path must be set before opening; the segment's name, here any.mp4, does not
        // choose the file.
        MediaContentProvider.mediaFilePath = file.getPath();
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(
                Uri.parse("content://net.lanvivel.sanapeliratkaisija.media/any.mp4"), "rw")) {
            assertEquals("clip", new String(new FileInputStream(descriptor.getFileDescriptor()).readAllBytes(),
                    StandardCharsets.UTF_8));
            // Writing through the descriptor fails with IOException, which shows it was opened for
            // reading only.
            assertThrows(IOException.class, () -> new FileOutputStream(descriptor.getFileDescriptor()).write(1));
        }
    }

    @Test
    public void otherUrisAreNotFound() {
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(
                Uri.parse("content://net.lanvivel.sanapeliratkaisija.media/two/segments"), "r"));
    }
}
