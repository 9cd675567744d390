/*
 * Stand-in for the outside PDF viewer library, a renderer that no registry serves. It renders
 * nothing: it opens the file named by the extra PDFFILENAME and shows its name, the current page
 * of the page count read from the file, and the zoom, with the subclass's buttons, page-number
 * dialog and password prompt (for a file with an /Encrypt entry).
 */
package net.sf.andpdf.pdfviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PdfViewerActivity extends Activity {
    public static final String EXTRA_PDFFILENAME = "net.sf.andpdf.extra.PDFFILENAME";
    /** A page object, not the /Pages tree node above it. */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final int MIN_ZOOM = 25, MAX_ZOOM = 400, ZOOM_STEP = 25;

    private String name;
    private int pageCount;
    private int page = 1;
    private int zoom = 100;
    private TextView status;

    public abstract int getPreviousPageImageResource();
    public abstract int getNextPageImageResource();
    public abstract int getZoomInImageResource();
    public abstract int getZoomOutImageResource();
    public abstract int getPdfPasswordLayoutResource();
    public abstract int getPdfPageNumberResource();
    public abstract int getPdfPasswordEditField();
    public abstract int getPdfPasswordExitButton();
    public abstract int getPdfPasswordOkButton();
    public abstract int getPdfPageNumberEditField();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file = new File(getIntent().getStringExtra(EXTRA_PDFFILENAME));
        String content;
        try {
            content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            finish();
            return;
        }
        name = file.getName();
        Matcher pages = PAGE.matcher(content);
        while (pages.find()) {
            pageCount++;
        }
        if (content.contains("/Encrypt")) {
            setContentView(getPdfPasswordLayoutResource());
            // In this stub the OK button shows the pages without reading or checking the typed
            // password, unlike the library, which uses that password to open the encrypted file.
            findViewById(getPdfPasswordOkButton()).setOnClickListener(v -> showPages());
            findViewById(getPdfPasswordExitButton()).setOnClickListener(v -> finish());
        } else {
            showPages();
        }
    }

    private void showPages() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout buttons = new LinearLayout(this);
        addButton(buttons, getPreviousPageImageResource(), v -> goToPage(page - 1));
        addButton(buttons, getNextPageImageResource(), v -> goToPage(page + 1));
        addButton(buttons, getZoomOutImageResource(), v -> zoomBy(-ZOOM_STEP));
        addButton(buttons, getZoomInImageResource(), v -> zoomBy(ZOOM_STEP));
        Button goTo = new Button(this);
        goTo.setText("Go to page");
        goTo.setOnClickListener(v -> askPageNumber());
        buttons.addView(goTo);
        layout.addView(buttons);
        status = new TextView(this);
        layout.addView(status);
        setContentView(layout);
        show();
    }

    private void addButton(LinearLayout buttons, int image, View.OnClickListener listener) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(image);
        button.setOnClickListener(listener);
        buttons.addView(button);
    }

    private void askPageNumber() {
        View view = getLayoutInflater().inflate(getPdfPageNumberResource(), null);
        EditText field = view.findViewById(getPdfPageNumberEditField());
        new AlertDialog.Builder(this).setTitle("Go to page").setView(view)
                .setPositiveButton("OK", (dialog, which) -> {
                    try {
                        goToPage(Integer.parseInt(field.getText().toString()));
                    } catch (NumberFormatException e) {
                        // Nothing typed: stay on this page.
                    }
                })
                .setNegativeButton("Cancel", null).show();
    }

    private void goToPage(int number) {
        page = Math.max(1, Math.min(pageCount, number));
        show();
    }

    private void zoomBy(int step) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom + step));
        show();
    }

    private void show() {
        status.setText(name + "\nPage " + page + " of " + pageCount + "\nZoom " + zoom + "%");
    }
}
