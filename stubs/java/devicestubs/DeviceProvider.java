// Stand-in for the device's contacts, call log and SMS providers: not the real ContactsProvider,
// CallLogProvider or TelephonyProvider. Runs and tests register one instance per authority
// ("com.android.contacts", "call_log", "sms") with Robolectric.setupContentProvider and fill it
// with contentResolver.insert(uri, values).
package devicestubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small in-memory provider. Each instance keeps its own rows per table, the table being the first
 * path segment of the uri (phone_lookup, calls, inbox). A query on phone_lookup/&lt;number&gt; returns
 * the rows whose "number" is the same phone number; any other second segment is a row id.
 */
public class DeviceProvider extends ContentProvider {

    private static final String ID = "_id";
    private static final String PHONE_LOOKUP = "phone_lookup";
    private static final String NUMBER = "number";
    private static final Pattern SELECTION = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");

    private final Map<String, List<ContentValues>> mTables = new HashMap<>();
    private final Map<String, Long> mNextIds = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = getTable(uri);
        Long next = mNextIds.get(table);
        long id = next == null ? 1 : next;
        mNextIds.put(table, id + 1);

        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        row.put(ID, id);
        getRows(table).add(row);

        Uri rowUri = ContentUris.withAppendedId(uri, id);
        notifyChange(uri);
        return rowUri;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = findRows(uri, selection, selectionArgs);
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            sort(rows, sortOrder);
        }

        String[] columns = projection != null ? projection : allColumns(getRows(getTable(uri)));
        MatrixCursor cursor = new MatrixCursor(columns, rows.size());
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
                                   String[] selectionArgs) {
        List<ContentValues> rows = findRows(uri, selection, selectionArgs);
        for (ContentValues row : rows) {
            Long id = row.getAsLong(ID);
            row.putAll(values);
            row.put(ID, id);
        }
        if (!rows.isEmpty()) {
            notifyChange(uri);
        }
        return rows.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> rows = findRows(uri, selection, selectionArgs);
        getRows(getTable(uri)).removeAll(rows);
        if (!rows.isEmpty()) {
            notifyChange(uri);
        }
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every uri, whereas the real contacts, call log and SMS providers report
        // a MIME type for the uris they serve.
        return null;
    }

    private String getTable(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.isEmpty() ? "" : segments.get(0);
    }

    private List<ContentValues> getRows(String table) {
        List<ContentValues> rows = mTables.get(table);
        if (rows == null) {
            rows = new ArrayList<>();
            mTables.put(table, rows);
        }
        return rows;
    }

    /**
     * The table's rows the uri and a "col=?" selection pick, in insertion order.
     */
    private List<ContentValues> findRows(Uri uri, String selection, String[] selectionArgs) {
        String table = getTable(uri);
        List<String> segments = uri.getPathSegments();
        String key = segments.size() > 1 ? segments.get(1) : null;

        String column = null;
        String value = null;
        if (selection != null && !selection.trim().isEmpty()) {
            Matcher m = SELECTION.matcher(selection);
            if (!m.matches() || selectionArgs == null || selectionArgs.length != 1) {
                // Only a single "column = ?" with exactly one argument is understood, and anything
                // else throws IllegalArgumentException; the real providers accept a general SQL
                // where clause.
                throw new IllegalArgumentException("Unsupported selection: " + selection);
            }
            column = m.group(1);
            value = selectionArgs[0];
        }

        List<ContentValues> result = new ArrayList<>();
        for (ContentValues row : getRows(table)) {
            if (key != null) {
                if (PHONE_LOOKUP.equals(table)) {
                    if (!samePhone(row.getAsString(NUMBER), key)) {
                        continue;
                    }
                } else if (!key.equals(row.getAsString(ID))) {
                    continue;
                }
            }
            if (column != null && !String.valueOf(row.get(column)).equals(value)) {
                continue;
            }
            result.add(row);
        }
        return result;
    }

    /**
     * Same number when the digits are equal, or when one ends with the other's last ten digits
     * ("+79123456789" and "89123456789"). Numbers of fewer than seven digits match only exactly.
     */
    static boolean samePhone(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String da = a.replaceAll("\\D", "");
        String db = b.replaceAll("\\D", "");
        if (da.isEmpty() || db.isEmpty()) {
            return false;
        }
        if (da.equals(db)) {
            return true;
        }
        if (Math.min(da.length(), db.length()) < 7) {
            return false;
        }
        return da.endsWith(lastTen(db)) || db.endsWith(lastTen(da));
    }

    private static String lastTen(String digits) {
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /**
     * Sorts by "col", "col ASC" or "col DESC"; numbers compare numerically, nulls first.
     */
    private void sort(List<ContentValues> rows, String sortOrder) {
        // Only the first column and an optional ASC or DESC after it are used, and the rest of the
        // text is ignored, where SQL ORDER BY in the real providers would honour several columns
        // or expressions.
        String[] parts = sortOrder.trim().split("\\s+");
        final String column = parts[0];
        final boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("DESC");
        Collections.sort(rows, new Comparator<ContentValues>() {
            @Override
            public int compare(ContentValues r1, ContentValues r2) {
                int c = compareValues(r1.get(column), r2.get(column));
                return desc ? -c : c;
            }
        });
    }

    private static int compareValues(Object v1, Object v2) {
        if (v1 == null || v2 == null) {
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        Double n1 = toNumber(v1);
        Double n2 = toNumber(v2);
        if (n1 != null && n2 != null) {
            return Double.compare(n1, n2);
        }
        return String.valueOf(v1).compareTo(String.valueOf(v2));
    }

    private static Double toNumber(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Every column any row of the table has, _id first.
     */
    private String[] allColumns(List<ContentValues> rows) {
        Set<String> columns = new LinkedHashSet<>();
        columns.add(ID);
        for (ContentValues row : rows) {
            columns.addAll(row.keySet());
        }
        return columns.toArray(new String[columns.size()]);
    }

    private void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
