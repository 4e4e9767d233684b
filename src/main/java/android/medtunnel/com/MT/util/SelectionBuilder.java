package android.medtunnel.com.MT.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Collects a table and where clauses with their arguments, then runs a delete or update with
 * them. Every call returns this, so calls chain. Clauses are joined with AND.
 */
public class SelectionBuilder {
    private String mTable = null;
    private StringBuilder mSelection = new StringBuilder();
    private ArrayList<String> mSelectionArgs = Lists.newArrayList();

    public SelectionBuilder table(String table) {
        mTable = table;
        return this;
    }

    /**
     * Appends a clause, ANDed with any earlier one. A null or empty selection is skipped along
     * with its arguments.
     */
    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }

        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            for (String arg : selectionArgs) {
                mSelectionArgs.add(arg);
            }
        }
        return this;
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(mTable, getSelection(), getSelectionArgs());
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(mTable, values, getSelection(), getSelectionArgs());
    }

    private String getSelection() {
        return mSelection.length() > 0 ? mSelection.toString() : null;
    }

    private String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }
}
