/*
 * Tests the send-feedback operation through its options form. filledOptions fills every required
 * field and takes the email address as a parameter. With no service address set, sending fails
 * with a DocumentOperationException. The test expects the message and the attached file to be
 * written anyway, as email.zip in the plugin's data directory, and opens that zip to check. A
 * second test checks that the options refuse a malformed email address.
 */
package com.nordedex.plugins.feedback;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.feedback.webservice.FeedbackServiceImplService;
import jebl.util.ProgressListener;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class SendFeedbackPluginTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void initialize() {
        TestGeneious.initialize();
    }

    /**
     * Options are requested for no documents, as the operation runs without any. Only the email
     * differs between tests, so it is the one value passed in.
     */
    private static Options filledOptions(DocumentOperation operation, String email) throws Exception {
        Options options = operation.getOptions(new AnnotatedPluginDocument[0]);
        options.setValue("firstName", "Ada");
        options.setValue("lastName", "Lovelace");
        options.setValue("institute", "Lab");
        options.setValue("email", email);
        options.setValue("subject", "Alignment question");
        options.setValue("messageBody", "How do I align?");
        return options;
    }

    @Test
    public void withoutAServiceAddressTheFeedbackIsSavedAsAZip() throws Exception {
        // A precondition: the operation is expected to take the no-address path, which would not
        // happen if the property were set.
        assertNull(System.getProperty(FeedbackServiceImplService.ADDRESS_PROPERTY));
        File dataDirectory = folder.newFolder("data");
        SendFeedbackPlugin plugin = new SendFeedbackPlugin();
        // The first folder passed to initialize is the data directory, which is where email.zip is
        // expected later.
        plugin.initialize(dataDirectory, folder.newFolder("plugin"));
        DocumentOperation operation = plugin.getDocumentOperations()[0];
        Options options = filledOptions(operation, "ada@lab.example");
        File attachment = folder.newFile("notes.txt");
        Files.write(attachment.toPath(), "my notes".getBytes(StandardCharsets.UTF_8));
        // Turning attachFiles on and giving an absolute path is what puts notes.txt into the zip.
        options.setValue("attachFiles", true);
        options.setValue("filesToAttach", attachment.getAbsolutePath());
        // verifyOptionsAreValid returns null when every field passes, so the failure below has to
        // come from sending, not from validation.
        assertNull(options.verifyOptionsAreValid());

        String userHome = System.getProperty("user.home");
        // user.home is saved and pointed at the temporary root for the duration of the call, and
        // restored in finally. Later tests in the same JVM then see the real home again, whether
        // or not the call throws.
        System.setProperty("user.home", folder.getRoot().getAbsolutePath()); // no Desktop there
        try {
            operation.performOperation(new AnnotatedPluginDocument[0], ProgressListener.EMPTY, options);
            // Reaching this line means the operation returned normally, which counts as a failure
            // here.
            fail("expected a DocumentOperationException");
        } catch (DocumentOperationException e) {
            // Only the prefix is checked, so text after it may vary. The full message becomes the
            // assertion message if the prefix differs.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to send feedback: No address is set for the feedback service"));
        } finally {
            System.setProperty("user.home", userHome);
        }

        Map<String, String> entries = new HashMap<String, String>();
        // email.zip must exist in the data directory even though sending failed; the stream is
        // closed by try-with-resources.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(dataDirectory, "email.zip")))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // Reads the current entry to its end into memory; read returns -1 at the end of an
                // entry, which ends the loop.
                for (int n = zip.read(buffer); n > 0; n = zip.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Entries whose name starts with "message" are stored under the key "message", so
                // the test does not depend on that entry's exact name. Other entries keep their
                // own name, such as notes.txt.
                entries.put(entry.getName().startsWith("message") ? "message" : entry.getName(), bytes.toString("UTF-8"));
            }
        }
        // The attachment keeps its file name inside the zip and its bytes unchanged.
        assertEquals("my notes", entries.get("notes.txt"));
        assertTrue(entries.get("message"), entries.get("message").contains("Alignment question"));
        assertTrue(entries.get("message").contains("How do I align?"));
    }

    @Test
    public void invalidEmailIsRefused() throws Exception {
        SendFeedbackPlugin plugin = new SendFeedbackPlugin();
        plugin.initialize(folder.newFolder("data"), folder.newFolder("plugin"));
        Options options = filledOptions(plugin.getDocumentOperations()[0], "not-an-address");
        // The exact wording returned by validation is checked, not just that it is non-null.
        assertEquals("Please enter a valid email address", options.verifyOptionsAreValid());
    }
}
