/*
 * Shows the users of one restore source folder, each with an avatar, the name followed by the id
 * in parentheses, and a selection mark. A tap toggles selection. Avatars are read from a local
 * file whose path RestoreFileHelper derives from the folder name and the user id. When that file
 * is missing, a download is requested and the default avatar is shown. The adapter flips the
 * bean's selected flag itself before reporting to OnUserSelectListener. A bind with any payload
 * redraws only the selection mark.
 */
package xyz.britetra.space.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.network.backup.RestoreFileHelper;
import xyz.britetra.space.network.backup.RestoreUserBean;
import xyz.britetra.space.util.ImageLoader;
import xyz.britetra.space.util.LogUtil;

public class RestoreUserAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * The folder name keys both the avatar path lookup and the avatar download.
     */
    private String folderName;
    /**
     * Filled by callers. Selection lives in each bean's selected flag.
     */
    public List<RestoreUserBean> items = new ArrayList<>();
    private OnUserSelectListener listener;

    public RestoreUserAdapter(Context context, String folderName) {
        this.context = context;
        this.folderName = folderName;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_item_choose_restore_user, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UserViewHolder viewHolder = (UserViewHolder) holder;
        RestoreUserBean bean = items.get(position);
        // While the avatar file is missing, every bind starts a download and shows the default
        // avatar. The user's avatar appears only on a bind after the file exists.
        String path = RestoreFileHelper.getHeaderPath(context, folderName, bean.getAoId());
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            LogUtil.debug("dev", "no header file, start download");
            String imgPath = bean.getImage();
            // The download file name is the text after the last slash of the image value, for
            // example "u1.png" from ".../avatars/u1.png". If there is no slash, the whole value is
            // used.
            int index = imgPath.lastIndexOf("/");
            String fileName = imgPath.substring(index + 1);
            RestoreFileHelper.downloadHeader(context, folderName, bean.getAoId(), fileName);
            viewHolder.header.setImageResource(R.drawable.ic_avatar);
        } else {
            ImageLoader.loadHeaderImage(path, viewHolder.header);
        }

        viewHolder.nameId.setText(bean.getPersonalName() + "(" + bean.getAoId() +")");
        viewHolder.selectState.setImageResource(bean.isSelected() ? R.drawable.icon_item_selected : R.drawable.background_fff5f6fa_oval_13);
        viewHolder.itemView.setOnClickListener(v -> {
            // With no listener set, taps neither toggle nor redraw.
            if (listener != null) {
                boolean newSelect = !bean.isSelected();
                // The flag is set before the listener runs, so the listener sees the new state.
                // The mark is then redrawn from the bean without a rebind.
                items.get(position).setSelected(newSelect);
                listener.onUserSelected(bean, position, newSelect);
                viewHolder.selectState.setImageResource(bean.isSelected() ? R.drawable.icon_item_selected : R.drawable.background_fff5f6fa_oval_13);
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List payloads) {
        // Any non-empty payload list, whatever it contains, redraws only the selection mark and
        // leaves the avatar and text untouched.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            RestoreUserBean bean = items.get(position);
            UserViewHolder viewHolder = (UserViewHolder) holder;
            viewHolder.selectState.setImageResource(bean.isSelected() ? R.drawable.icon_item_selected : R.drawable.background_fff5f6fa_oval_13);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        public ImageView header;
        public TextView nameId;
        public ImageView selectState;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.img_header);
            nameId = itemView.findViewById(R.id.tv_name_id);
            selectState = itemView.findViewById(R.id.img_select_state);
        }
    }

    public interface OnUserSelectListener {
        void onUserSelected(RestoreUserBean bean, int position, boolean selected);
    }

    public void setOnUserSelectListener(OnUserSelectListener listener) {
        this.listener = listener;
    }
}
