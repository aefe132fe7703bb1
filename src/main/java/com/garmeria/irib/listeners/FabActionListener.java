/*
 * Click handler for one button of a news detail's floating action menu, chosen by an integer
 * action code. Code 0 opens comments, 1 toggles the news in the later list and 2 shares it; any
 * other code does nothing. The constructor takes the context, menu and news from the fragment
 * once. The fragment must therefore be attached and already hold its news when listeners are
 * created.
 */
package com.garmeria.irib.listeners;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.garmeria.irib.R;
import com.garmeria.irib.config.Language;
import com.garmeria.irib.fragments.CommentFragment;
import com.garmeria.irib.fragments.NewsDetailFragment;
import com.garmeria.irib.model.BaseModel;
import com.garmeria.irib.model.LaterModel;
import com.garmeria.irib.model.NewsModel;

public class FabActionListener implements View.OnClickListener {

    private final NewsDetailFragment fragment;
    private final Context context;
    private final FloatingActionMenu menu;
    private final BaseModel model;
    private final int action;

    public FabActionListener(NewsDetailFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.menu = fragment.getFabMenu();
        this.model = fragment.getNews();
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            // The menu closes after comments and sharing but stays open after toggling, where the
            // later button's new icon and label remain visible.
            case 0:
                openComments();
                menu.close(true);
                break;
            case 1:
                toggleLater();
                break;
            case 2:
                share();
                menu.close(true);
                break;
        }
    }

    private void openComments() {
        FragmentTransaction transaction = fragment.getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.main_container, CommentFragment.newInstance(model));
        // Adding to the back stack lets Back return from comments to the news detail.
        transaction.addToBackStack("comment");
        transaction.commit();

    }

    private void toggleLater() {
        com.github.clans.fab.FloatingActionButton later = fragment.getLaterButton();
        // Presence is keyed on the news rid: if absent, a LaterModel built from the news is saved;
        // if present, it is loaded and deleted. The button's icon and label change only when the
        // save runs or the delete returns true, so they follow the stored state.
        Boolean isExists = BaseModel.isExist(LaterModel.class, model.getRid());
        if (!isExists) {
            // The cast requires the held model to be a NewsModel. The local name shadows the
            // field, which is reached through this.model.
            LaterModel model = new LaterModel((NewsModel) this.model);
            model.setLang(Language.code);
            model.save();
            Toast.makeText(context, "به لیست سر فرصت اضافه گردید", Toast.LENGTH_SHORT)
                    .show();
            later.setImageResource(R.drawable.ic_cross);
            later.setLabelText("حذف از لیست سرفرصت");
        } else {
            BaseModel model = BaseModel.newFindById(LaterModel.class, this.model.getRid());
            if (model.delete()) {
                later.setImageResource(R.drawable.ic_action_later);
                later.setLabelText("اضافه به لیست سرفرصت");
                Toast.makeText(context, "از لیست سرفرصت حذف گردید", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    private void share() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, ((NewsModel) model).getTitle());
        // The subject is the news title and the text is the link from createNewsLink; both casts
        // require a NewsModel.
        shareIntent.putExtra(Intent.EXTRA_TEXT, ((NewsModel) model).createNewsLink());
        context.startActivity(Intent.createChooser(shareIntent, "اشتراک گذاری خبر ..."));
    }
}
