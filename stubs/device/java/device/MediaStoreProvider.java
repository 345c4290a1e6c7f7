/*
 * Reads every readable image under a folder, subfolders included, into an in-memory table, and
 * answers content queries about it the way the device's image store would, through Robolectric's
 * content resolver. Call register(File), or setFolder after onCreate; each call replaces all rows.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Stand-in for the device's MediaStore images provider (authority "media"), which Robolectric does
 * not have: the photos of one folder on this machine. Each folder holding photos is a bucket
 * (album) named after it, so the files directly in the folder form a bucket named after the
 * folder. Rows: _id, bucket_id, bucket_display_name, width, height, _data, mime_type; a selection
 * of the form "column = ?" is applied, and a sort order "column [ASC|DESC]". Each photo opens at
 * content://media/external/images/media/<id>. Used by the device stand-in and by tests:
 * {@link #register(File)}.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final String[] COLUMNS = {"_id", "bucket_id", "bucket_display_name", "width", "height", "_data", "mime_type"};
    private static final Pattern SELECTION = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");
    private static final Pattern SORT = Pattern.compile("\\s*(\\w+)(\\s+(?i:ASC|DESC))?\\s*");

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private final List<Object[]> mRows = new ArrayList<Object[]>();

    /** Registers the provider with Robolectric's content resolver over the photos of folder. */
    public static MediaStoreProvider register(File folder) {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, AUTHORITY);
        provider.setFolder(folder);
        return provider;
    }

    @Override
    public boolean onCreate() {
        mMatcher.addURI(AUTHORITY, "external/images/media", 1);
        mMatcher.addURI(AUTHORITY, "external/images/media/#", 2);
        return true;
    }

    /** Reads the photos of folder (null: none); each gets an _id from 1 in path order. */
    public synchronized void setFolder(File folder) {
        mRows.clear();
        if (folder == null || !folder.isDirectory()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            for (Path path : paths.filter(Files::isRegularFile).sorted().toArray(Path[]::new)) {
                File file = path.toFile();
                int[] size = imageSize(file);
                if (size == null || file.getName().startsWith(".")) {
                    continue;
                }
                File bucket = file.getParentFile();
                String name = file.getName().toLowerCase(Locale.US);
                String mimeType = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
                mRows.add(new Object[]{(long) mRows.size() + 1, (long) bucket.getAbsolutePath().toLowerCase(Locale.US).hashCode(),
                        bucket.getName(), size[0], size[1], file.getAbsolutePath(), mimeType});
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the photos folder " + folder, e);
        }
    }

    /**
     * An image that no installed ImageIO reader can open is left out rather than reported with a
     * zero size.
     */
    private static int[] imageSize(File file) {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            java.util.Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = mMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String[] columns = projection != null ? projection : COLUMNS;
        int[] indexes = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            indexes[i] = column(columns[i]);
        }

        List<Object[]> rows = new ArrayList<Object[]>();
        int filterColumn = -1;
        // Only one "column = ?" test with a single argument is accepted, where the real media
        // provider takes any SQL WHERE clause.
        if (selection != null && !selection.trim().isEmpty()) {
            Matcher m = SELECTION.matcher(selection);
            if (!m.matches() || selectionArgs == null || selectionArgs.length != 1) {
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            }
            filterColumn = column(m.group(1));
        }
        for (Object[] row : mRows) {
            boolean wanted = match == 1 || row[0].equals(Long.parseLong(uri.getLastPathSegment()));
            if (wanted && (filterColumn < 0 || String.valueOf(row[filterColumn]).equals(selectionArgs[0]))) {
                rows.add(row);
            }
        }
        // Sorting is on one column only, where the real provider takes a full SQL ORDER BY.
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            Matcher m = SORT.matcher(sortOrder);
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported sort order: " + sortOrder);
            }
            final int sortColumn = column(m.group(1));
            Comparator<Object[]> order = Comparator.comparing(row -> (Comparable) row[sortColumn]);
            rows.sort(m.group(2) != null && m.group(2).trim().equalsIgnoreCase("DESC") ? order.reversed() : order);
        }

        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row[indexes[i]];
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    private static int column(String name) {
        int index = Arrays.asList(COLUMNS).indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown column " + name);
        }
        return index;
    }

    private synchronized Object[] row(Uri uri) throws FileNotFoundException {
        if (mMatcher.match(uri) == 2) {
            long id = Long.parseLong(uri.getLastPathSegment());
            for (Object[] row : mRows) {
                if (row[0].equals(id)) {
                    return row;
                }
            }
        }
        throw new FileNotFoundException("No photo at " + uri);
    }

    @Override
    public String getType(Uri uri) {
        try {
            return (String) row(uri)[6];
        } catch (FileNotFoundException e) {
            return mMatcher.match(uri) == 1 ? "vnd.android.cursor.dir/image" : null;
        }
    }

    /**
     * The mode is ignored and the file always opens read-only, where the real provider also allows
     * writing.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File((String) row(uri)[5]), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Inserts, deletes and updates always throw, where the real provider supports them.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The device's photos are read only here");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The device's photos are read only here");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The device's photos are read only here");
    }
}
