/*
 * Handles attachments in the app's private "anexos" folder. copy() streams a content Uri into a
 * uniquely named file there. name() reads the display name the provider reports. isPdf() checks a
 * file's header and trailer. The size limit is declared here but not checked by these methods.
 */
package pt.maxo.equipa;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

/** Anexos guardados na pasta privada `anexos`. */
final class Media {

        /** Limite de tamanho dos anexos (6 MB). */
        static final long LIMIT = 6L * 1024 * 1024;

        static File dir(Context ctx) {
                File d = new File(ctx.getFilesDir(), "anexos");
                // Runs on every call. Its result is ignored because the folder usually already
                // exists.
                d.mkdirs();
                return d;
        }

        static File newFile(Context ctx, String ext) {
                // The name is "a", the current milliseconds, "_" and a random number from 0 to
                // 999999. The file is not checked for existence.
                return new File(dir(ctx), "a" + System.currentTimeMillis() + "_" +
                                (int) (Math.random() * 1000000) + "." + ext);
        }

        /** Nome do documento tal como o fornecedor o anunciou ("documento" se nao houver). */
        static String name(Context ctx, Uri uri) {
                String name = null;
                try {
                        Cursor c = ctx.getContentResolver().query(uri,
                                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                        if (c != null) {
                                // Only the first row is read. Column 0 is DISPLAY_NAME, the only
                                // column requested.
                                if (c.moveToFirst()) name = c.getString(0);
                                c.close();
                        }
                } catch (Exception e) {}
                // A blank or whitespace-only name also falls back to "documento".
                return name == null || name.trim().isEmpty() ? "documento" : name;
        }

        /** Copia um Uri (content://) para um ficheiro privado da app. */
        static File copy(Context ctx, Uri uri, String ext) throws Exception {
                File out = newFile(ctx, ext);
                // A copy that fails partway leaves no partial file behind.
                try (InputStream in = ctx.getContentResolver().openInputStream(uri);
                     FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] buf = new byte[64 * 1024];
                        int n;
                        while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                } catch (Exception e) {
                        out.delete();
                        throw e;
                }
                return out;
        }

        /** Valida PDFs: cabecalho %PDF-1.x ou %PDF-2.x e cauda %%EOF. */
        static boolean isPdf(File f) {
                try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                        byte[] header = new byte[8];
                        // A file shorter than 8 bytes throws EOFException, which the catch turns
                        // into false.
                        raf.readFully(header);
                        long len = raf.length();
                        // Up to the last 2048 bytes. A 1000-byte file is read whole from offset 0.
                        byte[] tail = new byte[(int) Math.min(2048, len)];
                        raf.seek(len - tail.length);
                        raf.readFully(tail);
                        // ISO-8859-1 maps each byte to one char, so any binary content survives
                        // the conversion.
                        String h = new String(header, "ISO-8859-1");
                        // All 8 bytes must match, e.g. "%PDF-1.7" or "%PDF-2.0". "%PDF-1.10"
                        // fails.
                        if (!h.matches("%PDF-[12]\\.\\d")) return false;
                        // trim() drops trailing newlines and spaces, so "%%EOF\r\n" still passes.
                        return new String(tail, "ISO-8859-1").trim().endsWith("%%EOF");
                } catch (Exception e) {
                        return false;
                }
        }
}
