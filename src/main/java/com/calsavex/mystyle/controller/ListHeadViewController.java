/*
 * Renders up to three songs into a list header built from three fixed rows and two dividers. The
 * constructor binds one holder per row in row order. setList copies the songs and calls
 * notifyDataSetChanged, which hides everything and then shows and fills one row for each of the
 * first three songs through setView. setView chooses each row's status icon and popularity display
 * by comparing the song's uid with the parent song. setParentSongsEntity does not redraw, so a new
 * parent takes effect only on the next setList or notifyDataSetChanged.
 */
package com.calsavex.mystyle.controller;

import android.graphics.drawable.AnimatedRotateDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsavex.mystyle.bean.SongsEntity;
import com.calsavex.mystyle.common.Constants;
import com.calsavex.mystyle.family.R;
import com.calsavex.mystyle.utils.FileUtils;
import com.obtazo.library.manager.AsyncImageManager;

import java.util.ArrayList;
import java.util.List;

public class ListHeadViewController {
	/**
	 * Private copy of the songs, so later changes to the caller's list do not show until setList
	 * is called again.
	 */
	private final List<SongsEntity> list_song = new ArrayList<SongsEntity>();
	public View headView;
	public View rl1;
	public View rl2;
	public View rl3;
	public View view1;
	public View view2;
	public SongsEntity parentSongsEntity;

	public TextView txt_title;

	public ListHeadViewController(View headView, TextView txt_title) {
		this.headView = headView;
		this.txt_title = txt_title;
		rl1 = headView.findViewById(R.id.rl1);
		rl2 = headView.findViewById(R.id.rl2);
		rl3 = headView.findViewById(R.id.rl3);
		view1 = headView.findViewById(R.id.view1);
		view2 = headView.findViewById(R.id.view2);

		// Leaves exactly the three holders added below, with holder index i bound to row i (rl1,
		// rl2, rl3).
		list.clear();
		rl1.findViewById(R.id.ll_popularity).setVisibility(View.VISIBLE);
		AddViewHolder(rl1);
		AddViewHolder(rl2);
		AddViewHolder(rl3);
	}

	public void setList(List<SongsEntity> list) {
		list_song.clear();
		list_song.addAll(list);
		notifyDataSetChanged();
	}

	public void setList(List<SongsEntity> list, String title) {
		setList(list);
		setTextValue(title);
	}

	public void setTextValue(String title) {
		txt_title.setText(title);
	}
	
	/**
	 * Returns the internal list itself, so edits made through it appear only after
	 * notifyDataSetChanged.
	 */
	public List<SongsEntity> getList(){
		return list_song;
	}
	
	public void setParentSongsEntity(SongsEntity parentSongsEntity){
		this.parentSongsEntity = parentSongsEntity;
	}

	public ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();

	public void notifyDataSetChanged() {
		// Everything is hidden first so rows left from a longer previous list disappear. Each song
		// then shows its row plus the divider above it: with two songs, rl1, view1 and rl2 become
		// visible while view2 and rl3 stay hidden.
		rl1.setVisibility(View.INVISIBLE);
		rl2.setVisibility(View.INVISIBLE);
		rl3.setVisibility(View.INVISIBLE);
		view1.setVisibility(View.INVISIBLE);
		view2.setVisibility(View.INVISIBLE);
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list_song.size() && i < 3; i++) {
				SongsEntity songsEntity = list_song.get(i);
				if (i == 0) {
					rl1.setVisibility(View.VISIBLE);
				} else if (i == 1) {
					view1.setVisibility(View.VISIBLE);
					rl2.setVisibility(View.VISIBLE);
				} else if (i == 2) {
					view2.setVisibility(View.VISIBLE);
					rl3.setVisibility(View.VISIBLE);
				}
				// Holders are indexed by song position, which is why the loop stops at three.
				setView(list.get(i), songsEntity, i);
			}
		}
	}

	public void setView(ViewHolder viewHolder, SongsEntity songsEntity, int pos) {
		AsyncImageManager.downloadAsync(viewHolder.iv_song_singer_head, FileUtils.getMediaUrl(songsEntity.getHeadPath()), R.drawable.icon_defaultuser);
		viewHolder.tv_song_name.setText(songsEntity.getSongName());
		viewHolder.tv_player_name.setText(songsEntity.getNickName());

		// The parent song's row gets the playing animation and popularity level. A song whose
		// isDown is "1" shows the download-finished icon, and any other song shows a rotating
		// loading animation.
		if (parentSongsEntity != null && songsEntity.getUid().equals(parentSongsEntity.getUid())) {
			viewHolder.iv_song_status.setImageResource(R.drawable.animation_song_playing);
			// The cast holds only while animation_song_playing resolves to a frame animation.
			AnimationDrawable animationDrawable = (AnimationDrawable) viewHolder.iv_song_status.getDrawable();
			animationDrawable.start();
			viewHolder.txt_popularity.setVisibility(View.VISIBLE);
			viewHolder.txt_popularity.setText(songsEntity.popular + "");
			viewHolder.ll_popularity.setVisibility(View.VISIBLE);

			// number of levels whose threshold the popularity exceeds
			int levelIndex = 0;
			// Stops at the first level whose value is at least the popularity, or at the list size
			// when the popularity is above them all. With level values 10, 50 and 100, a
			// popularity of 60 stops at index 2, while exactly 50 stops at index 1.
			for (levelIndex = 0; levelIndex < Constants.list_level.size(); levelIndex++) {
				if (songsEntity.popular <= Constants.list_level.get(levelIndex).value) {
					break;
				}
			}

			// The first levelIndex images turn yellow and the rest gray; in the example above two
			// are yellow, and a levelIndex of eight or more lights all of them.
			for (int i = 0; i < viewHolder.list_img.size(); i++) {
				if (i < levelIndex) {
					viewHolder.list_img.get(i).setImageResource(R.drawable.ktv_yellow);
				} else {
					viewHolder.list_img.get(i).setImageResource(R.drawable.ktv_gray);
				}
			}

		} else if ("1".equals(songsEntity.getIsDown())) {
			viewHolder.txt_popularity.setVisibility(View.GONE);
			viewHolder.ll_popularity.setVisibility(View.GONE);
			viewHolder.iv_song_status.setImageResource(R.drawable.ic_song_download_finished);
		} else {
			viewHolder.txt_popularity.setVisibility(View.GONE);
			viewHolder.ll_popularity.setVisibility(View.GONE);
			viewHolder.iv_song_status.setImageResource(R.drawable.animation_loading);
			// The cast holds only while animation_loading resolves to a rotate animation drawable.
			AnimatedRotateDrawable animationDrawable = (AnimatedRotateDrawable) viewHolder.iv_song_status.getDrawable();
			animationDrawable.start();
		}

		// Without a parent song, the first row shows its popularity block again, undoing the hide
		// done in the last two branches.
		if (parentSongsEntity == null && pos == 0) {
			viewHolder.ll_popularity.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Call order fixes the row index. Images img1 to img8 become list indices 0 to 7, which the
	 * lighting loop in setView walks.
	 */
	private void AddViewHolder(View parentview) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.iv_song_singer_head = parentview.findViewById(R.id.iv_song_singer_head);
		viewHolder.iv_song_status = parentview.findViewById(R.id.iv_song_status);
		viewHolder.list_img.add(parentview.findViewById(R.id.img1));
		viewHolder.list_img.add(parentview.findViewById(R.id.img2));
		viewHolder.list_img.add(parentview.findViewById(R.id.img3));
		viewHolder.list_img.add(parentview.findViewById(R.id.img4));
		viewHolder.list_img.add(parentview.findViewById(R.id.img5));
		viewHolder.list_img.add(parentview.findViewById(R.id.img6));
		viewHolder.list_img.add(parentview.findViewById(R.id.img7));
		viewHolder.list_img.add(parentview.findViewById(R.id.img8));
		viewHolder.tv_song_name = parentview.findViewById(R.id.tv_song_name);
		viewHolder.tv_player_name = parentview.findViewById(R.id.tv_player_name);
		viewHolder.txt_popularity = parentview.findViewById(R.id.txt_popularity);
		viewHolder.ll_popularity = parentview.findViewById(R.id.ll_popularity);
		list.add(viewHolder);
	}

	private class ViewHolder {
		ImageView iv_song_singer_head;
		ImageView iv_song_status;
		TextView txt_popularity;
		TextView tv_song_name;
		TextView tv_player_name;
		View ll_popularity;

		List<ImageView> list_img = new ArrayList<ImageView>();
	}

}
