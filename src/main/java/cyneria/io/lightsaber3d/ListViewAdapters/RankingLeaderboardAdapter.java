/*
 * Feeds a ListView that mixes header strings and ranking rows in one list, with two view types.
 * Callers append headers and rows in display order, and each append notifies the list. Header
 * positions are recorded at append time, and isDuelMode chooses which layout and fields a ranking
 * row uses.
 */
package cyneria.io.lightsaber3d.ListViewAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cyneria.io.lightsaber3d.Others.RankingUserObject;
import cyneria.io.lightsaber3d.R;

import java.util.ArrayList;
import java.util.TreeSet;

public class RankingLeaderboardAdapter extends BaseAdapter {

    /**
     * These values are returned to ListView as view types and must stay within 0 to
     * getViewTypeCount() - 1.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    /**
     * Holds String entries for headers and RankingUserObject entries for rows, in display order.
     */
    private ArrayList<Object> mData = new ArrayList<>();
    /**
     * Positions of the header entries; these stay valid because entries are only ever appended.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();
    private LayoutInflater mInflater;
    /**
     * Read both when a row is inflated and when it is bound, so it should be set before rows are
     * shown.
     */
    public boolean isDuelMode = false;

    public RankingLeaderboardAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void addItem(final RankingUserObject item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final String item) {
        mData.add(item);
        // The index of the entry just appended is size - 1; for example, a header added after
        // three rows is recorded as position 3.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps a separate pool of recycled views for each type, so a recycled separator
        // view is never handed to a ranking row.
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Cached in the row's tag to avoid findViewById on reuse; only the fields for the inflated
     * layout are set, and the rest stay null.
     */
    public static class ViewHolder {
        public TextView txt_name;
        public TextView txt_position;
        public TextView txt_won;
        public TextView txt_lost;
        public TextView txt_score;
        public TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int rowType = getItemViewType(position);
        if (convertView == null) {

            holder = new ViewHolder();
            switch (rowType) {
                case TYPE_ITEM:
                    if (isDuelMode) {
                        convertView = mInflater.inflate(R.layout.cell_ranking_duel, null);
                        holder.txt_name = (TextView) convertView.findViewById(R.id.txt_ranking_name);
                        holder.txt_position = (TextView) convertView.findViewById(R.id.txt_ranking_pos);
                        holder.txt_won = (TextView) convertView.findViewById(R.id.txt_score_won);
                        holder.txt_lost = (TextView) convertView.findViewById(R.id.txt_score_lost);

                    } else {
                        convertView = mInflater.inflate(R.layout.cell_ranking_endless, null);
                        holder.txt_name = (TextView) convertView.findViewById(R.id.txt_ranking_name);
                        holder.txt_position = (TextView) convertView.findViewById(R.id.txt_ranking_pos);
                        holder.txt_score = (TextView) convertView.findViewById(R.id.txt_ranking_score);
                    }
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.cell_ranking_separator, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.txt_ranking_separator);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The header text depends on position, not on the stored string: the header at position 0
        // shows "Your Score", and any other header shows "Top Worldwide Scores".
        Object o = mData.get(position);
        if (o instanceof String) {
            if (position == 0) {
                holder.textView.setText("Your Score");
            } else {
                holder.textView.setText("Top Worldwide Scores");
            }
        } else if (o instanceof RankingUserObject) {
            RankingUserObject obj = (RankingUserObject) o;
            holder.txt_name.setText(obj.objName);
            if (isDuelMode) {
                holder.txt_won.setText("Won: " + obj.d_win);
                holder.txt_lost.setText("Lost: " + obj.d_lost);
            } else {
                holder.txt_score.setText(obj.score);
            }
            // Concatenating with an empty string turns the position into text before it is passed
            // to setText.
            holder.txt_position.setText("" + obj.position);
        }
        return convertView;
    }

}
