/*
 * Shows the gallery images held by UserDataStore as cards in a RecyclerView, each with its
 * picture, a delete button and a fit button. The constructor subscribes to gallery changes and
 * local-store changes, and onDetachedFromRecyclerView removes both subscriptions. On every gallery
 * update the item list is rebuilt from the store, sorted by key and diffed against the previous
 * list so that only changed rows are animated. Drag moves reorder the list in memory one step at a
 * time, and a finished drop writes the new order back through setGalleryData.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import ar.com.soltator.ezturnscast.R;
import ar.com.soltator.ezturnscast.utils.UserDataStore;
import ar.com.soltator.ezturnscast.utils.AppUtils;

import app.printing.Callback;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import imaging.ImageLoadCallback;

import ar.com.soltator.ezturnscast.database.GalleryItem;

import transformations.BlurTransformation;

import touch.ItemMoveListener;
import touch.ItemTouchHost;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageViewHolder>
    implements ItemMoveListener {
  /**
   * Pairs of gallery key and that item's data map. They are rebuilt sorted by key on each gallery
   * update, and drag moves keep the keys in sorted positions while the data maps move.
   */
  private final List<Pair<String, Map<String, Object>>> items;

  private final Activity activity;
  /**
   * Orders pairs by key without regard to case, so "b" sorts between "A" and "C".
   */
  private Comparator<? super Pair<String, Map<String, Object>>> comparator
      = new Comparator<Pair<String, Map<String, Object>>>() {
    @Override
    public int compare(Pair<String, Map<String, Object>> item1,
                       Pair<String, Map<String, Object>> item2) {
      return item1.first.compareToIgnoreCase(item2.first);
    }
  };
  /**
   * The map passed in is ignored. The list is rebuilt from getGalleryData() on the singleton
   * instead, so the store must be set whenever this callback fires.
   */
  private final Callback<Map<String, Map<String, Object>>> itemsListener =
      new Callback<Map<String, Map<String, Object>>>() {
        @Override public void call(Map<String, Map<String, Object>> param) {
          // A copy is needed because items is cleared and refilled in place, and ImageDiffCallback
          // compares this copy with the live list.
          List<Pair<String, Map<String, Object>>> oldItems = new ArrayList<>(items);
          items.clear();
          for (Map.Entry<String, Map<String, Object>> entry
              : UserDataStore.instance.getGalleryData().entrySet()) {
            items.add(new Pair<>(entry.getKey(), entry.getValue()));
          }
          Collections.sort(items, comparator);
          DiffUtil.DiffResult diffResult =
              DiffUtil.calculateDiff(new ImageDiffCallback(oldItems), false);
          diffResult.dispatchUpdatesTo(ImageListAdapter.this);
        }
      };

  /**
   * Rebinds every row when the local store changes, for example so the blur threshold from
   * getMaxSlides is applied again.
   */
  private Callback<Void> refreshListener = new Callback<Void>() {
    @Override public void call(Void param) {
      notifyDataSetChanged();
    }
  };

  /**
   * If either store is absent at construction time, its callback is never registered and later
   * changes in that store do not reach this adapter.
   */
  public ImageListAdapter(Activity activity, ItemTouchHost touchHost) {
    this.activity = activity;
    this.items = new ArrayList<>();
    if (UserDataStore.instance != null) {
      UserDataStore.instance.addGalleryCallback(itemsListener);
    }
    if (UserDataStore.getLocalStore() != null) {
      UserDataStore.getLocalStore().addCallback(refreshListener);
    }
  }

  /**
   * The position is captured when the menu opens, and the click handler looks up the key at that
   * index when an entry is picked. The fit update is sent with a null callback, so its result is
   * not observed.
   */
  @SuppressLint("RestrictedApi") private void showFitMenu(View view, final int position) {
    final Map<String, Object> data = items.get(position).second;
    androidx.appcompat.view.ContextThemeWrapper wrapper = new androidx.appcompat.view.ContextThemeWrapper(activity, R.style.PopupMenu);
    final PopupMenu popup = new PopupMenu(wrapper, view);
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          case R.id.menu_item_cover:
            if (UserDataStore.instance != null) {
              UserDataStore.instance.updateGalleryFit(items.get(position).first, GalleryItem.FIT_COVER, null);
            }
            return true;
          case R.id.menu_item_contain:
            if (UserDataStore.instance != null) {
              UserDataStore.instance.updateGalleryFit(items.get(position).first, GalleryItem.FIT_CONTAIN, null);
            }
            return true;
          default:
            return false;
        }
      }
    });
    MenuInflater inflater = popup.getMenuInflater();
    inflater.inflate(R.menu.image_actions, popup.getMenu());
    // The popup pre-checks cover when fit is missing or equals FIT_COVER. Any other value checks contain.
    Long fit = (Long) data.get("fit");
    MenuItem selected = popup.getMenu()
        .findItem(fit == null || fit.equals(GalleryItem.FIT_COVER) ? R.id.menu_item_cover : R.id.menu_item_contain);
    selected.setChecked(true);

    // The menu is shown through MenuPopupHelper rather than popup.show() so that icons can be
    // forced visible. This needs the restricted MenuBuilder cast, which is why the lint warning is
    // suppressed.
    MenuPopupHelper helper = new MenuPopupHelper(wrapper, (MenuBuilder) popup.getMenu(), view);
    helper.setForceShowIcon(true);
    helper.show();
  }

  /**
   * Only a drop that ends somewhere other than where it started is saved. The callback ignores
   * whether the save succeeded.
   */
  @Override public void onItemDropped(int from, int to) {
    if (from != to) {
      UserDataStore.instance.setGalleryData(AppUtils.orderedPrefixes(items), new Callback<Boolean>() {
        @Override public void call(Boolean param) {
        }
      });
    }
  }

  /**
   * Moves an item by swapping data maps one step at a time while each key stays at its index.
   * Example from 0 to 2 with (A,a),(B,b),(C,c): the step at i=0 gives (A,b),(B,a); the step at i=1
   * gives (B,c),(C,a). The result is (A,b),(B,c),(C,a), so the data a has moved to the end.
   * Returning true accepts every move.
   */
  @Override public boolean onItemMove(int from, int to) {
    if (from < to) {
      for (int i = from; i < to; i++) {
        Pair<String, Map<String, Object>> fromElement = items.get(i);
        Pair<String, Map<String, Object>> toElement = items.get(i + 1);

        Pair<String, Map<String, Object>> fromNew =
            new Pair<>(fromElement.first, toElement.second);
        Pair<String, Map<String, Object>> toNew =
            new Pair<>(toElement.first, fromElement.second);

        items.set(i, fromNew);
        items.set(i + 1, toNew);

        // Each step reports a one-place move, then reports both rows as changed with their new
        // pairs as payload because their key and data pairing changed.
        notifyItemMoved(i, i + 1);
        notifyItemChanged(i, fromNew);
        notifyItemChanged(i + 1, toNew);
      }
    } else {
      for (int i = from; i > to; i--) {
        Pair<String, Map<String, Object>> fromElement = items.get(i);
        Pair<String, Map<String, Object>> toElement = items.get(i - 1);

        Pair<String, Map<String, Object>> fromNew =
            new Pair<>(fromElement.first, toElement.second);
        Pair<String, Map<String, Object>> toNew =
            new Pair<>(toElement.first, fromElement.second);

        items.set(i, fromNew);
        items.set(i - 1, toNew);

        notifyItemMoved(i, i - 1);
        notifyItemChanged(i, fromNew);
        notifyItemChanged(i - 1, toNew);
      }
    }
    return true;
  }

  @Override public void onItemDismiss(int position) {
  }

  @Override public int getItemCount() {
    return items.size();
  }

  /**
   * The row height is set to three quarters of its measured width just before the first draw, for
   * example 400 px wide gives 300 px tall. The pre-draw listener removes itself, so it runs once
   * per bind.
   */
  @Override public void onBindViewHolder(final ImageViewHolder holder, final int position) {
    final Map<String, Object> data = items.get(position).second;

    holder.root.getViewTreeObserver().addOnPreDrawListener(
        new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            holder.root.getViewTreeObserver().removeOnPreDrawListener(this);
            int w = holder.root.getWidth();
            ViewGroup.LayoutParams lp = holder.root.getLayoutParams();
            lp.height = w * 3 / 4;
            holder.root.setLayoutParams(lp);
            return true;
          }
        });
    ImageView img = holder.image;
    // The spinner stays visible until Picasso reports success, and onSuccess hides it.
    holder.progressBar.setVisibility(View.VISIBLE);
    RequestCreator request = Picasso.get()
        .load((String) data.get("url"));
    // Slides past the stored limit are shown blurred
    if (position >= UserDataStore.getLocalStore().getMaxSlides()) {
      request = request
          .transform(new BlurTransformation(activity, 25, 1));
    }
    request.into(img, new ImageLoadCallback() {
      @Override
      public void onError(Exception ex) {

      }

      @Override
      public void onSuccess() {
        holder.progressBar.setVisibility(View.GONE);
      }
    });

    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        AppUtils.showConfirmDialog(activity,
            activity.getString(R.string.confirm_delete_slide),
            android.R.string.yes, android.R.string.cancel, new Callback<Boolean>() {
              @Override public void call(Boolean param) {
                if (param) {
                  // The position is read again when the dialog is confirmed because rows may have
                  // moved or been removed since this bind. NO_POSITION means the row is gone.
                  int position = holder.getAdapterPosition();
                  if (UserDataStore.instance != null && position != RecyclerView.NO_POSITION) {
                    UserDataStore.instance.deleteGalleryItem(items.get(position).first, null);
                  }
                }
              }
            });
      }
    });
    // The fit icon uses the same rule as the popup: a missing fit or FIT_COVER shows the cover
    // icon, and any other value shows the contain icon.
    Long fit = (Long) data.get("fit");
    holder.fitButton.setImageDrawable(activity.getResources().getDrawable(
        fit == null || fit.equals(GalleryItem.FIT_COVER) ? R.drawable.ic_cover_image
            : R.drawable.ic_contain_image));
    holder.fitButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The current adapter position is used rather than the bound one, so the menu targets the
        // row as it stands now.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
          showFitMenu(holder.fitButton, position);
        }
      }
    });
  }

  @Override public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    View card = LayoutInflater.from(viewGroup.getContext())
        .inflate(R.layout.item_image_list, viewGroup, false);
    return new ImageViewHolder(card);
  }

  /**
   * Removes the two store callbacks added in the constructor, so a detached adapter no longer
   * receives data updates.
   */
  @Override public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    if (UserDataStore.instance != null) {
      UserDataStore.instance.removeGalleryCallback(itemsListener);
    }
    if (UserDataStore.getLocalStore() != null) {
      UserDataStore.getLocalStore().removeCallback(refreshListener);
    }
    super.onDetachedFromRecyclerView(recyclerView);
  }

  /**
   * Caches the card's views, looked up once when the holder is created.
   */
  public static class ImageViewHolder extends RecyclerView.ViewHolder {
    View root;
    ImageView image;
    ImageButton deleteButton;
    ImageButton fitButton;
    ProgressBar progressBar;

    ImageViewHolder(View itemView) {
      super(itemView);
      this.root = itemView;
      TextView nameView = (TextView) itemView.findViewById(R.id.name);
      this.image = (ImageView) itemView.findViewById(R.id.img);
      this.deleteButton = (ImageButton) itemView.findViewById(R.id.delete);
      this.fitButton = (ImageButton) itemView.findViewById(R.id.fit_type);
      this.progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
    }
  }

  /**
   * Compares the snapshot taken before a refresh (oldItems) with the live items list.
   */
  class ImageDiffCallback extends DiffUtil.Callback {
    List<Pair<String, Map<String, Object>>> oldItems;

    ImageDiffCallback(List<Pair<String, Map<String, Object>>> oldItems) {
      this.oldItems = oldItems;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
      // android.util.Pair.equals compares both key and data map, so any change in the item's data
      // marks the row as changed.
      return oldItems.get(oldItemPosition).equals(items.get(newItemPosition));
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
      // Rows count as the same item when their gallery keys match, regardless of data.
      return oldItems.get(oldItemPosition).first.equals(items.get(newItemPosition).first);
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
      return super.getChangePayload(oldItemPosition, newItemPosition);
    }

    @Override public int getNewListSize() {
      return items.size();
    }

    @Override public int getOldListSize() {
      return oldItems.size();
    }
  }
}
