/*
 * Runs the PdfView plugin against a local HTTP server that serves a small generated PDF. It checks
 * the downloaded file and the intent that opens it, then drives the built-in viewer's paging,
 * zoom, page dialog and password prompt. JUnit makes a new instance per test, so each test gets
 * its own Bridge and server. The served bytes and the last Authorization header are fields shared
 * between the test thread and the server's handler.
 */
package org.apache.cordova.pdfview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obrelix.operations.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.Bridge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PdfViewTest {
    private final Bridge bridge = new Bridge();
    /**
     * Port 0 lets the system pick a free port, which base reads back.
     */
    private final HttpServer server = serve();
    private final String base = "http://127.0.0.1:" + server.getAddress().getPort();
    /**
     * Downloads are expected in the EH folder under the public Downloads folder.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EH");
    /**
     * A test may change this before its request; the handler reads it on each request.
     */
    private byte[] served = pdf(3, false);
    private String authorization;

    private HttpServer serve() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
                boolean found = !exchange.getRequestURI().getPath().startsWith("/missing");
                // A length of -1 tells HttpServer there is no body, so the 404 is sent empty.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? served.length : -1);
                if (found) {
                    exchange.getResponseBody().write(served);
                }
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            // A field initializer can't throw a checked exception, so the failure is rethrown as
            // an error that fails the test.
            throw new AssertionError(e);
        }
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** A small PDF of the given number of pages, with an /Encrypt entry when protected. */
    private static byte[] pdf(int pages, boolean encrypted) {
        // For 3 pages this writes the /Pages node with /Count 3 and page objects 2, 3 and 4; the
        // viewer counts those three /Type /Page entries, not /Count.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Pages /Count " + pages + " >> endobj\n");
        for (int i = 0; i < pages; i++) {
            pdf.append(i + 2).append(" 0 obj << /Type /Page /Parent 1 0 R >> endobj\n");
        }
        pdf.append("trailer << /Root 1 0 R").append(encrypted ? " /Encrypt 9 0 R" : "").append(" >>\n%%EOF\n");
        // ISO-8859-1 maps each char to one byte, the charset the viewer also reads the file in.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private String showPdf(String args) {
        return bridge.exec("PdfView", "showPdf", args);
    }

    @Test
    public void showPdfDownloadsAndOpensTheBuiltInViewerWhenNoAppViewsTheType() throws Exception {
        // The arguments are the URL, a token, a user, a password and a MIME type; the saved file
        // takes its name from the compId value.
        String args = "[\"" + base + "/get?compId=42.pdf\", \"dG9rZW4=\", \"user\", \"secret\", \"application/pdf\"]";
        assertEquals("S01 cb1 strue", showPdf(args));
        // The token goes into the Basic header as given, not built from the user and password.
        assertEquals("Basic dG9rZW4=", authorization);
        File saved = new File(folder, "42.pdf");
        assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
        // No app views application/pdf here, so the plugin falls back to its own viewer activity
        // and passes it the saved path.
        Intent started = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(saved.getPath(), started.getStringExtra("net.sf.andpdf.extra.PDFFILENAME"));
    }

    @Test
    public void showPdfOpensAnAppThatViewsTheType() throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // startActivity resolves implicit intents only to activities whose filter has
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(bridge.activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(bridge.activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        assertEquals("S01 cb1 strue", showPdf("[\"" + base + "/files/doc.pdf\"]"));
        Intent started = shadowOf(bridge.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The type is application/pdf although no MIME argument is passed.
        assertEquals(Uri.fromFile(new File(folder, "doc.pdf")), started.getData());
        assertEquals("application/pdf", started.getType());
    }

    @Test
    public void showPdfAnswersTheErrorOfTheStepThatFailed() {
        // A compId that climbs out of the folder fails at file creation.
        assertEquals("F09 cb1 sCREATE_FILE_ERROR", showPdf("[\"" + base + "/get?compId=../x.pdf\"]"));
        assertEquals("F09 cb1 sDOWNLOAD_ERROR", showPdf("[\"" + base + "/missing/a.pdf\"]"));
        ConnectivityManager connectivity = (ConnectivityManager) bridge.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed last, so the two calls above run with one.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("F09 cb1 sCONNECTION_ERROR", showPdf("[\"" + base + "/files/b.pdf\"]"));
    }

    @Test
    public void viewerPagesZoomsAndGoesToATypedPage() {
        showPdf("[\"" + base + "/files/doc.pdf\"]");
        PdfViewActivity viewer = Robolectric.buildActivity(PdfViewActivity.class,
                shadowOf(bridge.activity).getNextStartedActivity()).setup().get();
        // The content view's child is the layout the viewer builds: the button row first, the
        // status text second.
        ViewGroup layout = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup buttons = (ViewGroup) layout.getChildAt(0);
        TextView status = (TextView) layout.getChildAt(1);
        int[] images = {R.drawable.left_arrow, R.drawable.right_arrow, R.drawable.zoom_out, R.drawable.zoom_in};
        for (int i = 0; i < images.length; i++) {
            assertEquals(images[i], shadowOf(((ImageButton) buttons.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        assertEquals("doc.pdf\nPage 1 of 3\nZoom 100%", status.getText().toString());
        // Previous on page 1 stays on page 1, since pages are clamped to the range 1 through the
        // count.
        buttons.getChildAt(0).performClick();
        assertEquals("doc.pdf\nPage 1 of 3\nZoom 100%", status.getText().toString());
        for (int i = 0; i < 3; i++) {
            buttons.getChildAt(1).performClick();
        }
        // Three nexts from page 1 stop at 3; zoom in adds 25, giving 125.
        buttons.getChildAt(3).performClick();
        assertEquals("doc.pdf\nPage 3 of 3\nZoom 125%", status.getText().toString());
        buttons.getChildAt(0).performClick();
        buttons.getChildAt(2).performClick();
        // One step back to page 2, then two zoom-outs from 125 give 75.
        buttons.getChildAt(2).performClick();
        assertEquals("doc.pdf\nPage 2 of 3\nZoom 75%", status.getText().toString());

        // The fifth child is the Go to page button.
        buttons.getChildAt(4).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pagenum_edit)).setText("3");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog posts its button handling to the main looper, so the looper must be idled
        // before the page changes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("doc.pdf\nPage 3 of 3\nZoom 75%", status.getText().toString());
    }

    @Test
    public void viewerAsksForThePasswordOfAProtectedFile() {
        // Swapped before the download, so the viewer gets a two-page file with /Encrypt and shows
        // its password prompt.
        served = pdf(2, true);
        showPdf("[\"" + base + "/files/locked.pdf\"]");
        Intent opened = shadowOf(bridge.activity).getNextStartedActivity();
        PdfViewActivity viewer = Robolectric.buildActivity(PdfViewActivity.class, opened).setup().get();
        ((EditText) viewer.findViewById(R.id.etPassword)).setText("secret");
        viewer.findViewById(R.id.btOK).performClick();
        ViewGroup layout = (ViewGroup) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("locked.pdf\nPage 1 of 2\nZoom 100%", ((TextView) layout.getChildAt(1)).getText().toString());

        // A second viewer from the same intent tries the exit button on a fresh prompt.
        PdfViewActivity closed = Robolectric.buildActivity(PdfViewActivity.class, opened).setup().get();
        closed.findViewById(R.id.btExit).performClick();
        assertTrue(closed.isFinishing());
    }
}
