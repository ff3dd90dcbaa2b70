package cl.lanrimex.ing.adi.ucursos.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import cl.lanrimex.ing.adi.ucursos.BuildConfig;
import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.activities.MainActivity;
import cl.lanrimex.ing.adi.ucursos.interfaces.MainActivityInterface;
import cl.lanrimex.ing.adi.ucursos.providers.FeedsContentProvider;
import cl.lanrimex.ing.adi.ucursos.utilities.DateUtilities;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.util.Date;

/**
 * Adapter del RecyclerView del timeline sobre el cursor de la tabla feeds. Muestra las filas en el
 * orden del cursor (el proveedor las entrega de la más nueva a la más antigua), marca las no
 * vistas y al tocar una abre su URL dentro de la aplicación.
 */
public class TimelineCursorRecyclerAdapter extends RecyclerView.Adapter<TimelineCursorRecyclerAdapter.FeedViewHolder> {

    // Only the application context is kept: the fragment is retained across activity instances,
    // and the rows take the current activity from their own views.
    private final Context appContext;
    private Cursor cursor;

    public TimelineCursorRecyclerAdapter(Context context, Cursor cursor) {
        this.appContext = context.getApplicationContext();
        this.cursor = cursor;
        // Los ids de fila (_id) identifican cada publicación, así las animaciones siguen a la fila
        // correcta cuando llega un cursor nuevo.
        setHasStableIds(true);
    }

    /**
     * Replaces the cursor and returns the previous one without closing it; the loader that made it
     * closes it. Returns null when the same cursor is passed again.
     */
    public Cursor swapCursor(Cursor newCursor) {
        if (newCursor == cursor) {
            return null;
        }
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    /**
     * Replaces the cursor and closes the previous one.
     */
    public void changeCursor(Cursor newCursor) {
        Cursor old = swapCursor(newCursor);
        if (old != null && !old.isClosed()) {
            old.close();
        }
    }

    @Override
    public int getItemCount() {
        if (cursor == null || cursor.isClosed()) {
            return 0;
        }
        return cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return RecyclerView.NO_ID;
        }
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    @NonNull
    @Override
    public FeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_timeline_feed, parent, false);
        return new FeedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedViewHolder holder, int position) {
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return;
        }
        holder.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        holder.url = getString("url");
        holder.channel = getString("channel");
        holder.titleText = HtmlCompat.fromHtml(getString("title"), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();

        holder.title.setText(holder.titleText);

        String description = HtmlCompat.fromHtml(getString("description"), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
        holder.description.setText(description);
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        // Segunda línea: código del canal y autor, separados solo si están ambos.
        String code = getString("code");
        String author = getString("author_name");
        String meta;
        if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(author)) {
            meta = code + " · " + author;
        } else {
            meta = code + author;
        }
        holder.meta.setText(meta);
        holder.meta.setVisibility(TextUtils.isEmpty(meta) ? View.GONE : View.VISIBLE);

        holder.date.setText(formatDate(getString("date")));

        // Las publicaciones no vistas (seen = 0) llevan la marca y el título en negrita.
        int seenIndex = cursor.getColumnIndex("seen");
        boolean unseen = seenIndex >= 0 && cursor.getInt(seenIndex) == 0;
        holder.unseenMarker.setVisibility(unseen ? View.VISIBLE : View.INVISIBLE);
        holder.title.setTypeface(null, unseen ? Typeface.BOLD : Typeface.NORMAL);

        String icon = getString("module_icon_url");
        if (icon.startsWith("/")) {
            icon = BuildConfig.SERV + icon;
        }
        if (TextUtils.isEmpty(icon)) {
            Glide.with(holder.icon).clear(holder.icon);
            holder.icon.setImageResource(R.drawable.ic_feed_default);
        } else {
            Glide.with(holder.icon).load(icon).placeholder(R.drawable.ic_feed_default)
                    .error(R.drawable.ic_feed_default).into(holder.icon);
        }
    }

    /**
     * Value of a text column of the current row; a missing column or a null value gives "".
     */
    private String getString(String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return "";
        }
        return cursor.getString(index);
    }

    /**
     * Shows the date relative to now ("hace 5 minutos"); a date that cannot be parsed is shown as
     * it came.
     */
    private String formatDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        Date parsed;
        try {
            parsed = DateUtilities.ISO_DATE_FORMATTER.parse(date);
        } catch (ParseException e) {
            return date;
        }
        if (parsed == null) {
            return date;
        }
        return DateUtils.getRelativeTimeSpanString(parsed.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /**
     * Opens a post: marks its row as seen and hands its URL to the main activity, or starts the
     * main activity with the URL when the list lives elsewhere.
     */
    private void open(FeedViewHolder holder) {
        // The view's context is the activity showing the list now; the one given to the
        // constructor can be an older instance when the fragment is retained.
        Context current = holder.itemView.getContext();
        Context c = current;
        while (c instanceof ContextWrapper && !(c instanceof MainActivityInterface)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        MainActivityInterface main = (c instanceof MainActivityInterface) ? (MainActivityInterface) c : null;

        if (holder.rowId >= 0) {
            ContentValues values = new ContentValues();
            values.put("seen", 1);
            appContext.getContentResolver().update(
                    Uri.withAppendedPath(FeedsContentProvider.CONTENT_URI, String.valueOf(holder.rowId)),
                    values, null, null);
        }

        if (TextUtils.isEmpty(holder.url)) {
            return;
        }

        if (main != null) {
            main.director(holder.url, holder.titleText, holder.channel);
        } else {
            // Mismas claves que lee MainActivity.director(Intent): u, t y c.
            Intent intent = new Intent(current, MainActivity.class)
                    .putExtra("u", holder.url)
                    .putExtra("t", holder.titleText)
                    .putExtra("c", holder.channel)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            current.startActivity(intent);
        }
    }

    public class FeedViewHolder extends RecyclerView.ViewHolder {
        final View unseenMarker;
        final ImageView icon;
        final TextView title;
        final TextView description;
        final TextView meta;
        final TextView date;
        long rowId = -1;
        String url = "";
        String channel = "";
        String titleText = "";

        FeedViewHolder(View itemView) {
            super(itemView);
            unseenMarker = itemView.findViewById(R.id.feed_unseen_marker);
            icon = itemView.findViewById(R.id.feed_icon);
            title = itemView.findViewById(R.id.feed_title);
            description = itemView.findViewById(R.id.feed_description);
            meta = itemView.findViewById(R.id.feed_meta);
            date = itemView.findViewById(R.id.feed_date);
            itemView.setOnClickListener(v -> open(FeedViewHolder.this));
        }
    }
}
