/*
 * Shows questionnaires in a RecyclerView. onBindViewHolder hands each row to bindItem, which
 * writes the title, a start-to-end date sentence and a status coloured by the questionnaire's
 * state. bindItem then tags the row with its position and makes the adapter its click listener.
 * onClick reads that tag back and passes the position to the FeedbackItemClickListener, if one is
 * set. setQuestionnaires swaps the list and redraws all rows, and ItemDecoration draws fixed-width
 * dividers of one colour between rows in either orientation.
 */
package xyz.britetra.space.adapter.feedback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.network.platform.QuestionnaireListResponseBody;
import xyz.britetra.space.util.FormatUtil;
import xyz.britetra.space.util.StringUtils;

public class FeedbackAdapter extends RecyclerView.Adapter<FeedbackAdapter.FeedbackViewHolder> implements View.OnClickListener {
    private Context context;
    /**
     * May be null when passed to the constructor; getItemCount and bindItem treat null as empty,
     * and setQuestionnaires never stores null.
     */
    private List<QuestionnaireListResponseBody.Questionnaire> questionnaires;
    private FeedbackItemClickListener itemClickListener;

    public FeedbackAdapter(@NonNull Context context, List<QuestionnaireListResponseBody.Questionnaire> questionnaires) {
        this.context = context;
        this.questionnaires = questionnaires;
    }

    public void setOnItemClickListener(FeedbackItemClickListener onItemClickListener) {
        itemClickListener = onItemClickListener;
    }

    public void setQuestionnaires(List<QuestionnaireListResponseBody.Questionnaire> questionnaireList) {
        // Null becomes a new empty list, and notifyDataSetChanged rebinds every row because no
        // finer change is reported.
        this.questionnaires = questionnaireList == null ? new ArrayList<>() : questionnaireList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FeedbackAdapter.FeedbackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.feedback_item, parent, false);
        return new FeedbackAdapter.FeedbackViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedbackAdapter.FeedbackViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return questionnaires == null ? 0 : questionnaires.size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull FeedbackViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull FeedbackViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Rebinds the holder from the position that bindItem stored in its tag; a holder never
        // bound with data has no Integer tag and is left alone. The tag holds the position at bind
        // time, not the holder's current adapter position.
        Object positionTag = holder.itemView.getTag();
        if (positionTag instanceof Integer) {
            int index = (int) positionTag;
            bindItem(holder, index);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Object positionTag = v.getTag();
            if (positionTag instanceof Integer) {
                int index = (int) positionTag;
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, index);
                }
            }
        }
    }

    private void bindItem(FeedbackAdapter.FeedbackViewHolder holder, int position) {
        // Positions outside the list and null entries leave the holder untouched, so a recycled
        // row keeps its previous text and tag.
        if (questionnaires != null && position >=0 && questionnaires.size() > position) {
            QuestionnaireListResponseBody.Questionnaire questionnaire = questionnaires.get(position);
            if (questionnaire != null) {
                holder.titleView.setText(StringUtils.toDisplayString(questionnaire.getTitle()));

                // Both ends go through the same parse and are reformatted as yyyy-MM-dd. The three
                // string resources are interleaved with them, giving part 1, start, part 2, end,
                // part 3.
                long startTimestamp = FormatUtil.parseTimestamp(questionnaire.getStartAt(), "yyyy-MM-dd", "T");
                long endTimestamp = FormatUtil.parseTimestamp(questionnaire.getEndAt(), "yyyy-MM-dd", "T");
                StringBuilder dateBuilder = new StringBuilder();
                dateBuilder.append(context.getString(R.string.trial_feedback_hint_part_1));
                dateBuilder.append(StringUtils.toDisplayString(FormatUtil.formatTime(startTimestamp, "yyyy-MM-dd")));
                dateBuilder.append(context.getString(R.string.trial_feedback_hint_part_2));
                dateBuilder.append(StringUtils.toDisplayString(FormatUtil.formatTime(endTimestamp, "yyyy-MM-dd")));
                dateBuilder.append(context.getString(R.string.trial_feedback_hint_part_3));
                holder.dateView.setText(dateBuilder.toString());

                // A null or unlisted state shows no status text and no indicator.
                String status = questionnaire.getState();
                // Reset before the switch because holders are recycled; without it, a row could
                // keep the status text and indicator of the questionnaire it showed before.
                holder.statusView.setText("");
                holder.indicatorView.setVisibility(View.INVISIBLE);
                if (status != null) {
                    switch (status){
                        case "completed" :
                            holder.statusView.setText(R.string.feedback_already);
                            holder.statusView.setTextColor(context.getResources().getColor(R.color.blue_ff337aff));
                            holder.indicatorView.setVisibility(View.INVISIBLE);
                            break;
                        // Only "in_process" and "has_end", which open the page, show the indicator.
                        case "has_end" :
                        case "in_process" :
                            holder.statusView.setText(R.string.to_be_feedback);
                            holder.statusView.setTextColor(context.getResources().getColor(R.color.red_fff6222d));
                            holder.indicatorView.setVisibility(View.VISIBLE);
                            break;
                        case "not_start" :
                            holder.statusView.setText(R.string.not_started);
                            holder.statusView.setTextColor(context.getResources().getColor(R.color.gray_ff85899c));
                            holder.indicatorView.setVisibility(View.INVISIBLE);
                            break;
                    }
                }

                // Set after all fields are written; onClick and onViewDetachedFromWindow both rely
                // on this Integer tag.
                holder.itemView.setTag(position);
                holder.itemView.setOnClickListener(this);
            }
        }
    }

    /**
     * getItemOffsets reserves dividerWidth pixels after each item, and onDraw paints a filled
     * rectangle of dividerColor in that gap. onDraw runs before the item views are drawn, so the
     * dividers sit beneath them. An orientation equal to RecyclerView.HORIZONTAL puts the gaps to
     * the right of items; any other value puts them below.
     */
    public static class ItemDecoration extends RecyclerView.ItemDecoration {
        private int dividerWidth;
        private Paint dividerPaint;
        private int orientation;

        public ItemDecoration(int orientation, int dividerWidth, @ColorInt int dividerColor) {
            this.orientation = orientation;
            this.dividerWidth = dividerWidth;
            dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            dividerPaint.setColor(dividerColor);
            dividerPaint.setStyle(Paint.Style.FILL);
        }

        private void drawHorizontal(Canvas canvas, RecyclerView parent) {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
            final int childSize = parent.getChildCount();

            // Stops one short of the child count, so the last attached child gets no painted
            // divider, while getItemOffsets still reserves the gap after it. With zero or one
            // child, nothing is drawn.
            for (int i = 0; i < childSize - 1; i++) {
                final View child = parent.getChildAt(i);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Example: a child with its right edge at 100, a right margin of 4 and a
                // dividerWidth of 2 gets a divider from x = 104 to x = 106.
                final int left = child.getRight() + layoutParams.rightMargin;
                final int right = left + dividerWidth;
                if (dividerPaint != null) {
                    canvas.drawRect(left, top, right, bottom, dividerPaint);
                }
            }
        }

        private void drawVertical(Canvas canvas, RecyclerView parent) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
            final int childSize = parent.getChildCount();

            for (int i = 0; i < childSize - 1; i++) {
                final View child = parent.getChildAt(i);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Same as drawHorizontal with the axes swapped: a child bottom of 200, a bottom
                // margin of 0 and a dividerWidth of 2 give a bar from y = 200 to y = 202 across
                // the padded width.
                final int top = child.getBottom() + layoutParams.bottomMargin;
                final int bottom =  top + dividerWidth;
                if (dividerPaint != null) {
                    canvas.drawRect(left, top, right, bottom, dividerPaint);
                }
            }
        }

        @Override
        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.onDraw(c, parent, state);
            if (orientation == RecyclerView.HORIZONTAL) {
                drawHorizontal(c, parent);
            } else {
                drawVertical(c, parent);
            }
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            if (orientation == RecyclerView.HORIZONTAL) {
                // Only the right offset (or, in the else branch, the bottom offset) is set, so
                // each gap follows its item and nothing is added before the first.
                outRect.set(0, 0, dividerWidth, 0);
            } else {
                outRect.set(0, 0, 0, dividerWidth);
            }
        }
    }

    /**
     * Finds the four views once per holder, so bindItem can write to them on every rebind without
     * searching the layout again.
     */
    static class FeedbackViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView dateView;
        private TextView statusView;
        private ImageView indicatorView;

        public FeedbackViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.name);
            dateView = itemView.findViewById(R.id.date);
            statusView = itemView.findViewById(R.id.status);
            indicatorView = itemView.findViewById(R.id.indicator);
        }
    }

    public interface FeedbackItemClickListener {
        void onItemClick(View view, int position);
    }
}
