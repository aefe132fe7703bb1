/*
 * Shows comments in a RecyclerView, one row per comment. Each row holds the author, a relative
 * time, the message, the up and down counts, an optional admin answer and nested replies. Replies
 * arrive as Gson JSON objects from getChilds and are re-inflated into the row's reply container on
 * every bind. The reply button reports the row's layout position to the CommentClickListener given
 * to the constructor, which the adapter passes on to every holder it creates.
 */
package com.garmeria.irib.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeria.irib.R;
import com.garmeria.irib.model.CommentModel;
import com.garmeria.irib.util.TimeFormat;

import java.util.List;

public class CommentAdapter extends RecyclerView.Adapter {
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns CommentViewHolder.
        bindCommentViewHolder((CommentViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCommentViewHolder(parent, viewType);
    }

    /**
     * Receives the position of the comment whose reply button was pressed.
     */
    public interface CommentClickListener {
        void onReplyClick(int position);
    }
    /**
     * Comment items.
     */
    private final List<CommentModel> comments;
    private CommentClickListener clickListener;
    /**
     * Adapter instantiator.
     *
     * @param comments Comment items
     * @param listener     Click events listener
     */
    public CommentAdapter(List<CommentModel> comments, CommentClickListener listener) {
            this.comments = comments;
            clickListener=listener;
    }

    /**
     * Create comment view holder instance.
     *
     * @param parent   Recycler view
     * @param viewType Type of the cell to create
     * @return Comment view holder
     */
    public CommentViewHolder createCommentViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_comment_item, parent, false);
        return new CommentViewHolder(v,clickListener);
    }

    /**
     * Set data to the view holder.
     *
     * @param holder   Comment view holder
     * @param position Position of current item in the list
     */
    public void bindCommentViewHolder(CommentViewHolder holder, int position) {

        CommentModel comment = comments.get(position);
        // An empty name shows a fixed label instead; the name must be non-null, since equals is
        // called on it.
        holder.usernameView.setText(comment.getComment_name().equals("")?"ناشناس :":comment.getComment_name());
        // set time
        holder.timeView.setText(TimeFormat.relativeTime(comment.getComment_date()));

        // set title
        holder.titleView.setText(comment.getComment_message());
        // String.valueOf turns the counts into text; if a rate is an int, passing it straight to
        // setText would take it as a string resource id.
        holder.uprateView.setText(String.valueOf(comment.getUp_rate()));
        holder.downrateView.setText(String.valueOf(comment.getDown_rate()));
        // A null or empty answer hides the admin section. Visibility is set on both paths because
        // a recycled holder may carry the state of its previous comment.
        if(comment.getAnswer()!=null&&!comment.getAnswer().equals("")){
            holder.adminReplySection.setVisibility(View.VISIBLE);
            holder.adminReplyBody.setText(comment.getAnswer());
        }
        else {
            holder.adminReplySection.setVisibility(View.GONE);
        }
        // Only a null child list hides the container; a non-null empty list shows it with nothing
        // inside, after bindChildReplies clears it.
        if(comment.getChilds()==null){
            holder.userReplyContainer.setVisibility(View.GONE);
        }
        else {
            holder.userReplyContainer.setVisibility(View.VISIBLE);
            holder.bindChildReplies(comment);
        }

    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Holds one comment row and forwards reply-button clicks to the listener.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * View for username.
         */
        public final TextView usernameView;
        /**
         * View for title
         */
        public final TextView titleView;

        /**
         * View for publish time
         */
        public final TextView timeView;

        /**
         * The rate sections are looked up here, but the top-level binding leaves their visibility
         * untouched.
         */
        public final LinearLayout uprateSection;
        public final LinearLayout downrateSection;
        public final TextView uprateView;
        public final TextView downrateView;
        public final LinearLayout adminReplySection;
        public final TextView adminReplyBody;

        /**
         * Reply views are built into this container at bind time.
         */
        public final LinearLayout userReplyContainer;
        /**
         * Click listener.
         */
        public final CommentClickListener listener;

        /**
         * Reply button.
         */
        public final TextView replyButton;

        /**
         * View holder instantiator.
         *
         * @param view     Comment item view
         * @param listener Click events listener
         */
        public CommentViewHolder(View view, CommentClickListener listener) {
            super(view);
            usernameView = view.findViewById(R.id.comment_item_username);
            titleView = view.findViewById(R.id.comment_item_title);
            timeView = view.findViewById(R.id.comment_item_time);
            uprateView=view.findViewById(R.id.comment_item_uprate_number);
            downrateView=view.findViewById(R.id.comment_item_downrate_number);
            uprateSection=view.findViewById(R.id.comment_item_uprate_section);
            downrateSection=view.findViewById(R.id.comment_item_downrate_section);
            adminReplySection=view.findViewById(R.id.comment_list_replay_admin);
            adminReplyBody=view.findViewById(R.id.comment_list_replay_admin_body);
            userReplyContainer=view.findViewById(R.id.comment_list_replay_user);
            this.listener = listener;
            replyButton=view.findViewById(R.id.comment_list_replay);
            // Only the reply button is clickable; a tap on the rest of the row does nothing here.
            replyButton.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {
            // getLayoutPosition gives the row's position at click time, which may differ from the
            // position it was bound at.
            listener.onReplyClick(getLayoutPosition());
        }
        public void bindChildReplies(CommentModel comment){
            // Clearing first stops a recycled holder from keeping the previous comment's replies
            // or stacking duplicates on every bind.
            userReplyContainer.removeAllViews();
            // Each child adds three views in order: the user section, the admin section and a
            // divider.
            for(com.google.gson.JsonElement child: comment.getChilds()){
                // The views are inflated with attachToRoot false and added explicitly at the end
                // of the loop, after they are filled.
                View adminSection=LayoutInflater.from(itemView.getContext()).inflate(R.layout.comment_admin_section,userReplyContainer,false);
                View userSection=LayoutInflater.from(itemView.getContext()).inflate(R.layout.comment_user_section,userReplyContainer,false);
                View divider=LayoutInflater.from(itemView.getContext()).inflate(R.layout.comment_divider,userReplyContainer,false);
                TextView titleView = userSection.findViewById(R.id.comment_item_title);
                TextView timeView = userSection.findViewById(R.id.comment_item_time);
                TextView usernameView=userSection.findViewById(R.id.comment_item_username);
                TextView adminResponse=adminSection.findViewById(R.id.comment_list_replay_admin_body);
                LinearLayout adminResponseSection=adminSection.findViewById(R.id.comment_list_replay_admin);
                LinearLayout uprateSection=userSection.findViewById(R.id.comment_item_uprate_section);
                LinearLayout downrateSection=userSection.findViewById(R.id.comment_item_downrate_section);
                // Replies never show up or down rates.
                uprateSection.setVisibility(View.GONE);
                downrateSection.setVisibility(View.GONE);
                // Each child must be a JsonObject with comment_name, comment_message, comment_date
                // and answer; a missing key makes get return null, and getAsString then fails.
                com.google.gson.JsonObject obj=(com.google.gson.JsonObject) child;
                usernameView.setText(obj.get("comment_name").getAsString().equals("")?"ناشناس :":obj.get("comment_name").getAsString());
                // Reply authors get a fixed color that sets them apart from the top-level author.
                usernameView.setTextColor(Color.parseColor("#002699"));
                titleView.setText(obj.get("comment_message").getAsString());
                timeView.setText(TimeFormat.relativeTime(obj.get("comment_date").getAsString()));
                // An empty answer hides the freshly inflated admin section; otherwise its body is
                // filled. No reset is needed, since these views are new on each bind.
                if(obj.get("answer").getAsString().equals(""))
                    adminResponseSection.setVisibility(View.GONE);
                else

                    adminResponse.setText(obj.get("answer").getAsString());
                userReplyContainer.addView(userSection);
                userReplyContainer.addView(adminSection);
                userReplyContainer.addView(divider);
            }
        }
    }
}
