/*
 * Shows a single-answer choice question as a two-column grid of text or image options and scores
 * the one the user taps. The shared question header comes from the base class's setupQuestionView.
 * QuestionPresenter is built in onCreate with this fragment as its view, and it follows the
 * fragment's resume, pause and destroy. renderQuestion, part of IQuestionView, hands a
 * ChoiceQuestion's options to OptionAdapter. OptionAdapter keeps the tapped index, and mark turns
 * it into a score by comparing it with the question's one-based answer.
 */
package com.mivetor.kwb.exam.presentation.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivetor.kwb.R;
import com.mivetor.kwb.exam.model.ChoiceQuestion;
import com.mivetor.kwb.exam.model.Question;
import com.mivetor.kwb.exam.presenter.QuestionPresenter;
import com.mivetor.kwb.exam.view.IQuestionView;
import com.mivetor.kwb.util.CommonUtils;
import com.mivetor.kwb.util.KLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ChoiceQuestionFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChoiceQuestionFragment extends QuestionFragment implements IQuestionView {
    private static final String ARG_QUESTION = "question";
    private static final int OPTIONS_PER_LINE = 2;
	private static final String[] IMAGE_SUFFIXES = new String[] {".png", ".jpg", ".gif"};
    /**
     * The base class's mQuestion cast to its choice type in onCreate; the adapter and mark read
     * option images, answer and score from it.
     */
    private ChoiceQuestion mMyQuestion;

    private MediaPlayer mAudioPlayer;

	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	private OptionAdapter mAdapter;

	private QuestionPresenter mPresenter;

	/**
	 * One option cell holding both an image container and a text view; each show method makes one
	 * visible and hides the other, so a recycled cell never shows both.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {
		public View root;
		public View imageContainer;
		public ImageView imageView;
		public TextView textView;

		public ViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			imageContainer = itemView.findViewById(R.id.image_option);
			imageView = (ImageView)itemView.findViewById(R.id.image_option_content);
			textView = (TextView)itemView.findViewById(R.id.text_option);
		}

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

	/**
	 * Backs the grid with the option strings and a single tapped index; selection stays -1 until
	 * the first tap, which mark reads as unanswered.
	 */
	private class OptionAdapter extends RecyclerView.Adapter<ViewHolder> {
		private List<String> options = new ArrayList<>();
		private int selection = -1;

		public int getSelection() {
			return selection;
		}

		/**
		 * Copies the strings into the adapter's own list, so later changes to the caller's list do
		 * not reach the grid, then redraws every cell.
		 */
		public void setOptions(List<String> options) {
			this.options.clear();
			this.options.addAll(options);
			notifyDataSetChanged();
		}
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.selection_item_layout, parent, false);
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			String option = options.get(position);
			// Both backgrounds are set on every bind, because a recycled holder may still carry
			// the selected look from another position.
			if (selection == position) {
				holder.imageContainer.setBackgroundResource(R.drawable.choice_shaddow);
				holder.textView.setBackgroundResource(R.drawable.choice_bg_selected);
			}
			else {
				holder.imageContainer.setBackgroundResource(R.color.transparent);
				holder.textView.setBackgroundResource(R.drawable.choice_bg_nor);
			}
			// A tap stores this bind's position and redraws all cells, which moves the highlight
			// and rebinds the listeners with current positions; tapping the selected option again
			// leaves it selected.
			holder.imageContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selection = position;
					notifyDataSetChanged();
				}
			});
			holder.textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selection = position;
					notifyDataSetChanged();
				}
			});

			// The option string picks the cell type: a name ending in an image suffix shows the
			// image the question resolves for this position, anything else is shown as text, so
			// "cat.png" gives an image and "cat" gives text.
			if( isImageFileName(option)){
				holder.showImageOption(mMyQuestion.getOptionImage(getActivity(), position));
			}else{
				// With two columns, even positions are in the left column; their text gets a fixed
				// width of 130 dp converted to pixels, aligned to the parent's left edge.
				if (position % 2 == 0) {
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CommonUtils.dip2px(getActivity(), 130), ViewGroup.LayoutParams.MATCH_PARENT);
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					holder.textView.setLayoutParams(layoutParams);
				} else {
					// the layout's own size, in case the holder showed an even position before
					holder.textView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				holder.showTextOption(option);
			}
		}

		@Override
		public int getItemCount() {
			return options.size();
		}

		/**
		 * Case-sensitive suffix test against IMAGE_SUFFIXES; null or empty strings count as text,
		 * and "A.PNG" is text because the suffixes are lower case.
		 */
		private boolean isImageFileName(String option){
			if(!TextUtils.isEmpty(option)){
				for(String suffix : IMAGE_SUFFIXES){
					if(option.endsWith(suffix)){
						return true;
					}
				}
			}
			return false;
		}
	}

    public ChoiceQuestionFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the question as a Serializable and the zero-based position under the base class's
     * keys, which its onCreate reads back.
     */
    public static ChoiceQuestionFragment newInstance(Question question, int position) {
        ChoiceQuestionFragment fragment = new ChoiceQuestionFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_QUESTION, question);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, since it fills mQuestion from the arguments before the
        // cast below.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMyQuestion = (ChoiceQuestion)mQuestion;
        }

		// Created once per fragment instance, before any view exists; onResume, onPause and
		// onDestroy forward to it.
		mPresenter = new QuestionPresenter(mMyQuestion);
		mPresenter.setView(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_choice_question, container, false);

		if (mPosition == 5) {
			KLog.d("Pos", "Pos: 5");
		}
        // Fills the command line, topic and media from the base class before the options list is
        // set up.
        setupQuestionView(view);

		mRecyclerView = (RecyclerView)view.findViewById(R.id.question_recycler_view);
		// Tells RecyclerView that its own size does not change with the adapter's contents.
		mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new GridLayoutManager(getActivity(), OPTIONS_PER_LINE);
		mRecyclerView.setLayoutManager(mLayoutManager);

        // Starts empty; options arrive through renderQuestion.
        mAdapter = new OptionAdapter();
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

	@Override
	public void onResume() {
		super.onResume();
		mPresenter.resume();
	}

	@Override
	public void onPause() {
		super.onPause();

		mPresenter.pause();
	}

	@Override
	public void onDestroy() {
		// The presenter is torn down before the base fragment's own onDestroy runs.
		mPresenter.destroy();
		super.onDestroy();
	}

	@Override
	public void renderQuestion(Question question) {
		// Any other Question type is ignored, leaving the grid as it was.
		if (question instanceof ChoiceQuestion) {
			mAdapter.setOptions(((ChoiceQuestion) question).getOptions());
		}
	}

	@Override
	public Context getContext() {
		// Returns the application context rather than the activity, so the context handed out
		// through IQuestionView is not tied to this screen.
		return getActivity().getApplication();
	}

	/**
	 * 选择题判分
	 * @return 0错，答对返回分数，-1未选
	 */
	public int mark() {
		int ret = 0;
		// Shifts the zero-based selection to the one-based form of getAnswer. No tap gives -1 + 1
		// = 0 and returns -1 without touching the mark. Tapping the third option gives 3; if the
		// answer is 3 the mark becomes 1 and the question's score is returned, otherwise the mark
		// becomes 0 and 0 is returned.
		int selection = mAdapter.getSelection() + 1;
		if (0 == selection) {
			ret = -1;
		}
		else if (selection == mMyQuestion.getAnswer()) {
			mMyQuestion.setMark(1);
			ret = mMyQuestion.getScore();
		}
		else {
			mMyQuestion.setMark(0);
		}

		return ret;
	}
}
