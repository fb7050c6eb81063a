/*
 * Runs one small job chosen by kind, on whichever thread the caller picked. Kind 3 keeps a book's
 * cover for offline use, 4 shows the report / block choices for a book, 5 refreshes the
 * notification status label, 6 registers a new messaging token with the backend, and any other
 * kind copies the open reader's PDF to the Uri the user chose. The target and payload types
 * depend on kind.
 */
package app.net;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.TextView;

import com.cydenor.books.MainActivity;
import com.cydenor.books.ReaderActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

import app.ui.BlockOptionsListener;
import app.ui.CoverLoader;
import app.ui.MainAction;
import app.ui.PushSubscriptions;
import app.ui.ReaderTask;
import app.ui.ReportHelper;

public final class FileImportTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public FileImportTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        switch (kind) {
            case 3: {
                CoverLoader loader = (CoverLoader) target;
                JSONObject book = (JSONObject) payload;
                // A cover already kept for this book is not fetched again.
                if (loader.coverFile(book.optLong("id")).isFile()) return;
                try {
                    Bitmap cover = loader.resolveCover(CoverLoader.cacheKey(book), book);
                    loader.saveCover(book, cover);
                } catch (Exception | OutOfMemoryError error) {
                    Log.w("CydenorCovers", "Offline cover failed for book " + book.optLong("id") + ": " + error.getClass().getSimpleName());
                }
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) target;
                JSONObject book = (JSONObject) payload;
                // Item order matches BlockOptionsListener: 0 report book, 1 report publisher,
                // 2 block, anything else the terms page. After a block, mode 14 leaves the book's
                // screen.
                new AlertDialog.Builder(activity)
                        .setTitle("Report or block")
                        .setItems(new String[]{"Report book", "Report publisher", "Block publisher / source", "Terms & publishing rules"},
                                new BlockOptionsListener(activity, book, ReportHelper.publisherKey(book), new MainAction(activity, 14)))
                        .show();
                return;
            }
            case 5: {
                Context context = (Context) target;
                TextView status = (TextView) payload;
                status.setText(PushSubscriptions.getStatusText(context));
                return;
            }
            case 6: {
                Context context = (Context) target;
                String token = (String) payload;
                // register records its own failure in the status text, so nothing more is done
                // here.
                try { PushSubscriptions.register(context, token); } catch (Exception ignored) {}
                return;
            }
            default: {
                ReaderActivity reader = (ReaderActivity) target;
                Uri uri = (Uri) payload;
                boolean saved = false;
                try (InputStream input = new FileInputStream(reader.bookRecord.path);
                     OutputStream output = reader.getContentResolver().openOutputStream(uri)) {
                    if (output == null) throw new IOException("Cannot open the chosen file");
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    saved = true;
                } catch (Exception ignored) {}
                // Kind 3 tells the reader the copy was saved, kind 4 that it failed.
                reader.mainHandler.post(new ReaderTask(reader, saved ? 3 : 4));
                return;
            }
        }
    }
}
