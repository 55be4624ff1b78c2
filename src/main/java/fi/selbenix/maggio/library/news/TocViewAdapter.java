/*
 * Supplies the rows of a table-of-contents list from a list of TocViewEntry objects handed in
 * through setTocEntries, which also tells the list to redraw. getView reuses a recycled row where
 * it can and styles each one by the entry's indentation level. Level 0 entries are bold with no
 * margin. Deeper entries use a light typeface and are indented by the level times a fixed 20 dp
 * step.
 */
package fi.selbenix.maggio.library.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.foreignpolicy.android.R;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;

import java.util.List;

class TocViewAdapter extends BaseAdapter {
    private List<TocViewEntry> mTocEntries;
    private final LayoutInflater mLayoutInflater;
    /**
     * Width of one indentation step in pixels, converted once from 20 dp. For example, an entry at
     * level 2 gets a left margin of twice this value.
     */
    private final int mIndentationWidth;

    public TocViewAdapter(LayoutInflater layoutInflater) {
        mLayoutInflater = layoutInflater;
        Context context = layoutInflater.getContext();
        mIndentationWidth = (int) Helpers.convertDpToPixels(context, 20.0f);
    }

    @Override
    public int getCount() {
        // Until setTocEntries has been called the list is null, so the adapter reports no rows.
        return mTocEntries != null ? mTocEntries.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mTocEntries != null ? mTocEntries.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not stay with an entry when setTocEntries
        // replaces the list.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final TocEntryViewHolder viewHolder;
        // A new row is inflated only when there is no recycled view. Its holder is kept in the
        // view's tag so later calls skip the findViewById lookups.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.m_toc_entry, parent, false);
            viewHolder = new TocEntryViewHolder();
            viewHolder.titleLabel = (TextView) convertView.findViewById(R.id.m_toc_entry_title_label);
            viewHolder.pageNumberLabel = (TextView) convertView.findViewById(R.id.m_toc_entry_page_number_label);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TocEntryViewHolder) convertView.getTag();
        }
        // Because getCount returns 0 while the list is null, the list should not ask for a row
        // before entries are set.
        Assertions.assertTrue(mTocEntries != null);
        TocViewEntry entry = mTocEntries.get(position);
        viewHolder.titleLabel.setText(entry.getTitle());
        // The cast requires the title label to sit inside a LinearLayout in m_toc_entry. Both
        // branches below set the typeface and the margin, because a recycled row would otherwise
        // keep the previous entry's styling.
        LinearLayout.LayoutParams titleLabelLayoutParams = (LinearLayout.LayoutParams) viewHolder.titleLabel.getLayoutParams();
        if (entry.getIndentationLevel() == 0) {
            viewHolder.titleLabel.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            titleLabelLayoutParams.leftMargin = 0;
        } else {
            viewHolder.titleLabel.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            titleLabelLayoutParams.leftMargin = entry.getIndentationLevel() * mIndentationWidth;
        }
        // The page number may be null, and the text is then cleared so a recycled row does not
        // show a stale number.
        if (entry.getPageNumber() != null) {
            viewHolder.pageNumberLabel.setText(Integer.toString(entry.getPageNumber()));
        } else {
            viewHolder.pageNumberLabel.setText(null);
        }
        return convertView;
    }

    /**
     * The caller's list is stored by reference, so later changes to it need another call here to
     * refresh the view.
     */
    public void setTocEntries(List<TocViewEntry> tocEntries) {
        mTocEntries = tocEntries;
        notifyDataSetChanged();
    }

    public static class TocEntryViewHolder {
        public TextView titleLabel;
        public TextView pageNumberLabel;

        /**
         * The private constructor still lets the enclosing adapter create holders, while other
         * classes cannot.
         */
        private TocEntryViewHolder() {}
    }
}
