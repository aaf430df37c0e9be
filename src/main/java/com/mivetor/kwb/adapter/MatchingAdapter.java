/*
 * Shows the options of a matching question as RecyclerView rows that can be reordered, each row as
 * either text or an image. The adapter keeps the caller's item list and changes it in place.
 * moveItem reorders that list and notifies the view, onBindViewHolder reads it row by row, and
 * getSelections reads back the current order as item ids. Stable ids come from each item's getId,
 * so getItemId and getPositionForId agree on which row holds which item after a move.
 */
package com.mivetor.kwb.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetor.kwb.R;
import com.mivetor.kwb.exam.model.MatchingQuestion;

import java.util.ArrayList;
import java.util.List;

public class MatchingAdapter extends RecyclerView.Adapter<MatchingAdapter.ViewHolder> {

    /**
     * The suffix checks are case-sensitive, so "a.PNG" is shown as text.
     */
    private static final String[] IMAGE_SUFFIXES = { ".png", ".jpg", ".gif" };
    /**
     * This is the caller's list, not a copy; its order is the order shown and the order
     * getSelections reports.
     */
    private List<Item<String>> items;
    private ItemClickListener itemClickListener;
    private Context context;
    private MatchingQuestion question;

    /**
     * Walks the rows in display order and collects each item's id cast to int, e.g. ids [5,6,7]
     * with 7 moved to the front give [7,5,6]; an empty list gives an empty result.
     */
    public List<Integer> getSelections() {

        List<Integer> selections = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            int id = (int) getItemId(i);
            selections.add(id);
        }
        return selections;
    }

    public MatchingAdapter(Context context, MatchingQuestion question, List<Item<String>> items,
            @NonNull ItemClickListener itemClickListener) {

        this.items = items;
        this.itemClickListener = itemClickListener;
        this.context = context;
        this.question = question;
        // Declares that getItemId identifies an item across changes, so RecyclerView can follow
        // rows by item through notifyItemMoved.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context context = viewGroup.getContext();
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only for layout parameters.
        View itemView = LayoutInflater.from(context).inflate(R.layout.selection_item_layout,
                viewGroup, false);
        return ViewHolder.newInstance(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Item<String> item = items.get(position);
        final String option = item.get();

        // reset background and text color
        holder.imageContainer.setBackgroundResource(R.color.transparent);
        // These resets run on every bind because a recycled holder may still carry another row's
        // state.
        holder.textView.setBackgroundResource(R.drawable.choice_bg_nor);
        holder.textView.setTextColor(context.getResources().getColor(R.color.question_text_color));
        // A new listener is set on each bind and captures this row's item, so a click reports the
        // item now shown, even after moves.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                itemClickListener.itemClicked(item);
            }
        });

        // An option counts as an image by its file suffix alone. The image is looked up by the
        // option's own place among the right options, so it stays with the item when rows move.
        if (isImageFileName(option)) {
            holder.showImageOption(question.getRightImage(context, question.getRight().indexOf(option)));
        } else {
            holder.showTextOption(option);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Null or empty options count as text; otherwise the result is true when the option ends with
     * any listed suffix, e.g. "cat.jpg" is true and "cat.jpeg" is false.
     */
    private boolean isImageFileName(String option) {
        if (TextUtils.isEmpty(option)) {
            return false;
        } else {
            for (String suffix : IMAGE_SUFFIXES) {
                if (option.endsWith(suffix)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public long getItemId(int position) {
        // Must give the same value for the same item wherever it sits, as setHasStableIds(true)
        // requires.
        return items.get(position).getId();
    }

    // Moves the item at fromPosition to toPosition, in either direction.
    public void moveItem(int fromPosition, int toPosition) {
        // Taking the min and max lets one range test cover moves in both directions.
        int greaterPosition = Math.max(fromPosition, toPosition);
        int smallerPosition = Math.min(fromPosition, toPosition);
        // Out-of-range positions are ignored silently. Removing and then inserting shifts every
        // item in between by one: moving 1 to 3 in [a,b,c,d] gives [a,c,d,b], 3 to 1 [a,d,b,c].
        if (smallerPosition >= 0 && greaterPosition < items.size()) {
            Item<String> item = items.remove(fromPosition);
            items.add(toPosition, item);
            // The list is changed before notifying, so the view sees the data already in its new
            // order.
            notifyItemMoved(fromPosition, toPosition);
        }
    }

    /**
     * Linear scan that returns the first index whose id matches, or -1 when none does; with
     * duplicate ids the earliest row wins.
     */
    public int getPositionForId(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Called from a row's click listener with the item bound to that row.
     */
    public interface ItemClickListener {
        void itemClicked(Item item);
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {

        public View root;
        public TextView textView;
        public View imageContainer;
        public ImageView imageView;

        /**
         * Static factory wrapping the private constructor.
         */
        public static ViewHolder newInstance(View itemView) {
            return new ViewHolder(itemView);
        }

        /**
         * Child views are found once per holder, so binds don't repeat findViewById.
         */
        private ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            imageContainer = itemView.findViewById(R.id.image_option);
            imageView = (ImageView) itemView.findViewById(R.id.image_option_content);
            textView = (TextView) itemView.findViewById(R.id.text_option);
        }

        /**
         * Shows only the image; showTextOption does the reverse, so a recycled row never shows
         * both.
         */
        public void showImageOption(Uri imageUri) {
            imageContainer.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            imageView.setImageURI(imageUri);
        }

        public void showTextOption(String option) {
            imageContainer.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(option);
        }
    }
}
