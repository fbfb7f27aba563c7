/*
 * Presents Email entries in a RecyclerView as fixed-height rows. Each row has an unread mark, a
 * sender line built from the message marker and the application name, a type, a formatted time and
 * an attachment icon. Positions travel through the row's tag: onBindViewHolder stores it,
 * onViewAttachedToWindow uses it to rebind, and onClick uses it to mark the tapped email as read.
 * The adapter itself is the click listener for every row. setEmails replaces the list and redraws
 * every row.
 */
package xyz.britetra.space.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.Email;
import xyz.britetra.space.util.FormatUtil;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.ScreenUtil;

public class EmailAdapter extends RecyclerView.Adapter<EmailAdapter.EmailViewHolder> implements View.OnClickListener {
    private static final String TAG = EmailAdapter.class.getSimpleName();

    private Context context;
    private List<Email> emails;

    public EmailAdapter(Context context, List<Email> emails) {
        this.context = context;
        this.emails = emails;
    }

    private int getItemHeight() {
        return Math.round(ScreenUtil.getDensity() * 76f);
    }

    /**
     * Copies the email's fields into the row. Each view is null-checked so binding continues when
     * one is absent, and a null list, an out-of-range position or a null email leaves the row
     * unchanged.
     */
    private void bindItem(EmailViewHolder holder, int position) {
        if (emails != null && emails.size() > position) {
            Email email = emails.get(position);
            if (email != null) {
                boolean read = email.isRead();
                String name = email.getMessageMarker();
                String app = email.getApplicationName();
                String type = email.getType();
                long timestamp = email.getTimestamp();
                boolean attachment = email.isHasAttachment();

                if (holder.mark != null) {
                    // INVISIBLE rather than GONE keeps the mark's space, so the row's layout does
                    // not shift when an email is read.
                    holder.mark.setVisibility(read ? View.INVISIBLE : View.VISIBLE);
                }
                if (holder.name != null) {
                    // Builds the sender line as marker, joining word, app. Without a context the
                    // joining word is the literal "by", so marker "Invoice" and app "Mail" give
                    // "Invoice by Mail". With a context the word comes from the R.string.by
                    // resource. A null marker or app is appended as the text null.
                    StringBuilder sb = new StringBuilder();
                    sb.append(name);
                    if (context != null) {
                        sb.append(" ").append(context.getString(R.string.by)).append(" ");
                    } else {
                        sb.append(" by ");
                    }
                    sb.append(app);
                    holder.name.setText(sb.toString());
                }
                if (holder.type != null) {
                    holder.type.setText(type);
                }
                if (holder.date != null) {
                    holder.date.setText(FormatUtil.formatTime(timestamp, "MM/dd HH:mm", "HH:mm"));
                }
                if (holder.attachment != null) {
                    // Like the mark, the attachment icon uses INVISIBLE so the row layout stays
                    // the same with or without an attachment.
                    holder.attachment.setVisibility(attachment ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Keeps the given list by reference and rebinds every row. A null list shows no rows.
     */
    public void setEmails(List<Email> emails) {
        this.emails = emails;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public EmailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LogUtil.debug(TAG, "on create view holder");
        View view = LayoutInflater.from(context).inflate(R.layout.email_item, parent, false);
        int height = getItemHeight();
        if (height > 0) {
            view.getLayoutParams().height = height;
        }
        // The adapter handles every row's tap itself. Taps mark emails read, and nothing is
        // forwarded to outside listeners.
        view.setOnClickListener(this);
        return new EmailViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EmailViewHolder holder, int position) {
        LogUtil.debug(TAG, "on bind view holder, position: " + position);
        // onClick and onViewAttachedToWindow both depend on this stored position.
        holder.itemView.setTag(position);
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return emails == null ? 0 : emails.size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull EmailViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        Object tag = holder.itemView.getTag();
        // Only rows that were bound carry an Integer tag, so an unbound row is not rebound.
        if (tag instanceof Integer) {
            int position = (int) tag;
            bindItem(holder, position);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull EmailViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onClick(View v) {
        // Sets the read flag on the email object in the list, then hides the tapped row's mark at
        // once without a notify call. The mark is hidden for any non-null view, even when the tag
        // did not resolve to an email.
        if (v != null) {
            Object tag = v.getTag();
            if (tag instanceof Integer) {
                int position = (int) tag;
                if (emails != null && emails.size() > position) {
                    Email email = emails.get(position);
                    // Only an unread email is changed. One already read is left as it is.
                    if (email != null && !email.isRead()) {
                        email.setRead(true);
                    }
                }
            }
            View mark = v.findViewById(R.id.britetra_item_mark);
            mark.setVisibility(View.INVISIBLE);
        }
    }

    static class EmailViewHolder extends RecyclerView.ViewHolder {
        private View mark;
        private TextView name;
        private TextView type;
        private TextView date;
        private ImageView attachment;

        public EmailViewHolder(@NonNull View itemView) {
            super(itemView);
            mark = itemView.findViewById(R.id.britetra_item_mark);
            name = itemView.findViewById(R.id.britetra_item_name);
            type = itemView.findViewById(R.id.britetra_item_type);
            date = itemView.findViewById(R.id.britetra_item_date);
            attachment = itemView.findViewById(R.id.britetra_item_attachment);
            // The name uses 17 units and the type and date 15 units, all scaled to pixels by the
            // density. At density 2.0 that is 34 px and 30 px.
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 17f);
            type.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 15f);
            date.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 15f);
        }
    }
}
