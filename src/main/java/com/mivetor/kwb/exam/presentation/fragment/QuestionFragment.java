/*
 * Base for the question pages: it reads the question and its zero-based position from the fragment
 * arguments and can fill the shared header of command line, topic text and topic media. Subclasses
 * implement mark; ChoiceQuestionFragment and MatchingQuestionFragment return -1 when unanswered, 0
 * when wrong and the question's score when right. When the topic has audio, setupQuestionView
 * creates a player for it, a click listener plays it, and onDestroyView releases it.
 */
package com.mivetor.kwb.exam.presentation.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivetor.kwb.R;
import com.mivetor.kwb.exam.model.Question;
import com.mivetor.kwb.util.QuestionUtils;

/**
 * {@link Fragment} subclass, base class for different fragment to show question body.
 */
public abstract class QuestionFragment extends Fragment {
	protected static final String ARG_QUESTION = "question";
    protected static final String ARG_POSITION = "position";
    protected Question mQuestion;
    protected int mPosition;

	/**
	 * Set by setupQuestionView and released and cleared in onDestroyView; stays null when the
	 * topic has no audio.
	 */
	protected MediaPlayer mAudioPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields keep their defaults: mQuestion stays null and mPosition 0.
        if (getArguments() != null) {
            mQuestion = (Question) getArguments().getSerializable(ARG_QUESTION);
            mPosition = getArguments().getInt(ARG_POSITION);
        }
    }

    protected void setupQuestionView(View root) {
        Context context = getActivity();
        TextView commandView = (TextView)root.findViewById(R.id.question_command);
        commandView.setText(String.valueOf(mPosition + 1) + ". " + getString(QuestionUtils.getQuestionCommandResource(mQuestion.getContentType())));

        LinearLayout topicLinear = (LinearLayout) root.findViewById(R.id.question_description_container);
        TextView topicView = (TextView)root.findViewById(R.id.question_description);
        // An empty or null topic hides both the text and its container.
        if (TextUtils.isEmpty(mQuestion.getTopic())) {
            topicView.setVisibility(View.GONE);
            topicLinear.setVisibility(View.GONE);
        } else {
            topicLinear.setVisibility(View.VISIBLE);
            topicView.setVisibility(View.VISIBLE);
            topicView.setText(mQuestion.getTopic());
        }

        View mediaView = root.findViewById(R.id.question_topic_media);
        ImageView topicImageView = (ImageView)root.findViewById(R.id.question_pic);
        ImageView topicAudioView = (ImageView) root.findViewById(R.id.question_play_audio);
        ImageView topicAudioAloneView = (ImageView) root.findViewById(R.id.question_play_audio_alone);

        Uri topicImageUri = mQuestion.getTopicImageUri(context);
        Uri topicAudioUri = mQuestion.getTopicAudioUri(context);
		// MediaPlayer.create returns null when the source cannot be prepared, so mAudioPlayer can
		// stay null even with an audio URI; the click listener checks for that.
		if (null != topicAudioUri) {
			mAudioPlayer = MediaPlayer.create(getActivity(), topicAudioUri);
		}

        // Four layouts: no media hides the media area and both audio buttons; image only shows the
        // image without audio buttons; audio only hides the media area and shows the standalone
        // audio button; both show the image with the audio button inside the media area.
        if (topicAudioUri == null && topicImageUri == null) {
            mediaView.setVisibility(View.GONE);
            topicAudioView.setVisibility(View.GONE);
            topicAudioAloneView.setVisibility(View.GONE);
        } else if (topicAudioUri == null) {
            mediaView.setVisibility(View.VISIBLE);
            topicImageView.setVisibility(View.VISIBLE);
            topicImageView.setImageURI(topicImageUri);
            topicAudioView.setVisibility(View.GONE);
            topicAudioAloneView.setVisibility(View.GONE);
        } else if (topicImageUri == null) {
            mediaView.setVisibility(View.GONE);
            topicImageView.setVisibility(View.GONE);
            topicAudioView.setVisibility(View.GONE);
            topicAudioAloneView.setVisibility(View.VISIBLE);
            topicAudioAloneView.setOnClickListener(mOnAudioClickListener);
        } else {
            mediaView.setVisibility(View.VISIBLE);
            topicImageView.setVisibility(View.VISIBLE);
            topicImageView.setImageURI(topicImageUri);
            topicAudioAloneView.setVisibility(View.GONE);
            topicAudioView.setVisibility(View.VISIBLE);
            topicAudioView.setOnClickListener(mOnAudioClickListener);
        }
    }

	/**
	 * The player is made again with the view in setupQuestionView, so it goes with the view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the field keeps the click listener from starting a released player.
		if (null != mAudioPlayer) {
			mAudioPlayer.release();
			mAudioPlayer = null;
		}
	}

	/**
	 * 校验方式根据不同的Question会有不同,由子类复写mark方法来处理.
	 * @return 判分结果
	 */
	public abstract int mark();
	/**
	 * Shared by both audio buttons; each click calls start on whichever player is current.
	 */
	private View.OnClickListener mOnAudioClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (null != mAudioPlayer) {
				mAudioPlayer.start();
			}
		}
	};
}
