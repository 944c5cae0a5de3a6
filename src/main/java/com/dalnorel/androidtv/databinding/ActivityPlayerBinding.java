/*
 * Binds the activity_player layout to a typed holder of its player view, title, button bar and
 * five button TextViews. Each inflate variant loads the layout and hands the root to bind. bind
 * looks up each required child by ID in a fixed order, and the first one missing ends the lookups.
 * That child's ID is then turned into a resource name for a NullPointerException. playerRoot is
 * never looked up: it is the root view itself.
 */
package com.dalnorel.androidtv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.dalnorel.androidtv.R;

public final class ActivityPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnAudio;

  @NonNull
  public final TextView btnGuide;

  @NonNull
  public final TextView btnRatio;

  @NonNull
  public final TextView btnSpeed;

  @NonNull
  public final TextView btnSubs;

  @NonNull
  public final FrameLayout playerRoot;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final LinearLayout topButtonsBar;

  /**
   * The constructor only stores references. All presence checking happens in bind, its only
   * caller.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull TextView btnAudio,
      @NonNull TextView btnGuide, @NonNull TextView btnRatio, @NonNull TextView btnSpeed,
      @NonNull TextView btnSubs, @NonNull FrameLayout playerRoot, @NonNull PlayerView playerView,
      @NonNull TextView titleView, @NonNull LinearLayout topButtonsBar) {
    this.rootView = rootView;
    this.btnAudio = btnAudio;
    this.btnGuide = btnGuide;
    this.btnRatio = btnRatio;
    this.btnSpeed = btnSpeed;
    this.btnSubs = btnSubs;
    this.playerRoot = playerRoot;
    this.playerView = playerView;
    this.titleView = titleView;
    this.topButtonsBar = topButtonsBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching so that bind receives the layout's own root.
    // Attaching is done by hand below, and a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Leaving the block means a required view was not found; id holds its ID.
    int id;
    // Each step assigns id before searching, so after a break id names exactly the view that was
    // not found. For example, if btnAudio and btnGuide exist but btnRatio does not, the block
    // exits holding R.id.btnRatio, and the message names that resource.
    missingId: {
      id = R.id.btnAudio;
      TextView btnAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnAudio == null) {
        break missingId;
      }

      id = R.id.btnGuide;
      TextView btnGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnGuide == null) {
        break missingId;
      }

      id = R.id.btnRatio;
      TextView btnRatio = ViewBindings.findChildViewById(rootView, id);
      if (btnRatio == null) {
        break missingId;
      }

      id = R.id.btnSpeed;
      TextView btnSpeed = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeed == null) {
        break missingId;
      }

      id = R.id.btnSubs;
      TextView btnSubs = ViewBindings.findChildViewById(rootView, id);
      if (btnSubs == null) {
        break missingId;
      }

      // This needs no lookup: it is rootView cast to FrameLayout. The same object is therefore
      // passed below as both the binding root and playerRoot.
      FrameLayout playerRoot = (FrameLayout) rootView;

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.titleView;
      TextView titleView = ViewBindings.findChildViewById(rootView, id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.topButtonsBar;
      // findChildViewById is generic, so the LinearLayout type comes from this assignment. A view
      // of another type under this ID fails with a ClassCastException rather than the missing-view
      // error.
      LinearLayout topButtonsBar = ViewBindings.findChildViewById(rootView, id);
      if (topButtonsBar == null) {
        break missingId;
      }

      return new ActivityPlayerBinding((FrameLayout) rootView, btnAudio, btnGuide, btnRatio,
          btnSpeed, btnSubs, playerRoot, playerView, titleView, topButtonsBar);
    }
    // This runs only after a lookup failed. It converts the numeric ID held in id into its full
    // resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
