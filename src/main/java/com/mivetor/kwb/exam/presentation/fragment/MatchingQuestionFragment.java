/*
 * Shows a matching question as a vertical list of left prompts and a horizontal strip of right
 * candidates, and scores the pairs the user builds. The user taps a left row to make it current,
 * then taps a right item. RightAdapter.onTarget then asks LeftAdapter to record that right index
 * for the current row, unless another row already holds it. LeftAdapter owns all pairing state, a
 * map from left index to right index or -1. RightAdapter reads that map to mask used items, and
 * both lists are redrawn after each change. mark refuses to score until every left row has a pair,
 * then compares each pair with the question's one-based answers.
 */
package com.mivetor.kwb.exam.presentation.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.kwb.R;
import com.mivetor.kwb.adapter.Item;
import com.mivetor.kwb.exam.model.MatchingQuestion;
import com.mivetor.kwb.exam.model.Question;
import com.mivetor.kwb.util.QuestionUtils;

import java.util.ArrayList;
import java.util.List;

public class MatchingQuestionFragment extends QuestionFragment {
    private static final String ARG_QUESTION = "question";
    private static final String[] IMAGE_SUFFIXES = new String[]{".png", ".jpg", ".gif"};

    /**
     * The base mQuestion cast in onCreate; both adapters read text, images, answers and score from
     * it.
     */
    private MatchingQuestion mMyQuestion;

    private RecyclerView mLeftList;
    private LeftAdapter mLeftAdapter;
    private RecyclerView mRightList;
    private RightAdapter mRightAdapter;

    public static MatchingQuestionFragment newInstance(Question question, int position) {
        MatchingQuestionFragment fragment = new MatchingQuestionFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_QUESTION, question);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate has read mQuestion from the arguments.
        mMyQuestion = (MatchingQuestion) mQuestion;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_matching_question, container, false);
        // Only the command line and the two lists are set up here; setupQuestionView is not
        // called, so no topic text, image or audio is shown and no audio player is created.
        setupUI(view);

        return view;
    }

    private void setupUI(View root) {
        TextView commandView = (TextView)root.findViewById(R.id.question_command);
        // Numbers the question one-based, so position 0 shows as "1. " followed by the command
        // text for the question's content type.
        commandView.setText(String.valueOf(mPosition + 1) + ". " + getString(QuestionUtils.getQuestionCommandResource(mQuestion.getContentType())));

        mLeftList = (RecyclerView) root.findViewById(R.id.matching_list_left);
        // The default LinearLayoutManager is vertical, giving one left prompt per row.
        mLeftList.setLayoutManager(new LinearLayoutManager(getActivity()));

        mLeftAdapter = new LeftAdapter(mMyQuestion.getLeft());
        mLeftList.setAdapter(mLeftAdapter);

        mRightList = (RecyclerView) root.findViewById(R.id.matching_list_right);
        mRightList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

		// Each right option is wrapped in an Item whose id is its one-based index, so the third
		// candidate gets id 3.
		List<Item<String>> items = new ArrayList<>();
		for (int i = 0; i < mMyQuestion.getRight().size(); i++) {
			items.add(new Item(mMyQuestion.getRight().get(i)));
		}
		for (int i = 0; i < items.size(); i++) {
			Item<String> item = items.get(i);
			item.setId(i + 1);
		}
        // RightAdapter's binds call mLeftAdapter.containsTarget, so mLeftAdapter must exist before
        // any right item is bound.
        mRightAdapter = new RightAdapter(items);
        mRightList.setAdapter(mRightAdapter);
    }

	/**
	 * 连线题判分
	 * @return 0错，答对返回分数，-1未完成
	 */
	public int mark() {
		int ret = 0;
		// An incomplete pairing returns -1 and shows a short toast asking the user to finish; the
		// question's mark is left unchanged in that case.
		if (!mLeftAdapter.validateTargets()) {
			ret = -1;
			Toast.makeText(getActivity().getApplicationContext(), R.string.need_to_finish, Toast.LENGTH_SHORT).show();
		}
		else {
			// LeftAdapter.mark returns the full score or 0; the mark stored on the question is 1
			// for a positive result and 0 otherwise.
			ret = mLeftAdapter.mark();
			mMyQuestion.setMark(ret > 0 ? 1 : 0);
		}

		return ret;
	}

    /**
     * Cell for a right candidate; besides the image or text view it has a mask view, shown over
     * candidates already paired with a left row.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public View imageContainer;
        public ImageView imageView;
        public TextView textView;
        public View maskView;

        public ViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            imageContainer = itemView.findViewById(R.id.image_option);
            imageView = (ImageView) itemView.findViewById(R.id.image_option_content);
            textView = (TextView) itemView.findViewById(R.id.text_option);
            maskView = itemView.findViewById(R.id.image_option_mask);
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

        public void showMask() {
            maskView.setVisibility(View.VISIBLE);
        }

        public void hideMask() {
            maskView.setVisibility(View.GONE);
        }
    }

    /**
     * Lists the right candidates in their given order; it keeps no pairing state of its own and
     * asks mLeftAdapter on every bind and tap.
     */
    private class RightAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<Item<String>> options = new ArrayList<>();

        public RightAdapter(List<Item<String>> options) {
            this.options.clear();
            this.options.addAll(options);
        }

		/**
		 * Returns the candidates' ids in list order; ids are assigned 1..n in setupUI and this
		 * adapter never reorders its list, so three candidates give [1, 2, 3].
		 */
		public List<Integer> getSelections() {
			List<Integer> selections = new ArrayList<>();
			for (int i = 0; i < getItemCount(); i++) {
				int id = (int)options.get(i).getId();
				selections.add(id);
			}

			return selections;
		}

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.right_item_layout, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            String option = options.get(position).get();
            // Background and text colour are reset on every bind because holders are recycled.
            holder.imageContainer.setBackgroundResource(R.color.transparent);
            holder.textView.setTextColor(getResources().getColor(R.color.question_text_color));

            // A tap on either the image or the text passes this bind's position to onTarget.
            holder.imageContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTarget(position);
                }
            });
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTarget(position);
                }
            });

            if (isImageFileName(option)) {
                holder.showImageOption(mMyQuestion.getRightImage(getActivity(), position));
            } else {
                holder.showTextOption(option);
            }
            // Candidates already used by some left row get the mask, so the user can see which
            // ones are taken.
            if (mLeftAdapter.containsTarget(position)) {
                holder.showMask();
            }
            else {
                holder.hideMask();
            }
        }

        /**
         * Assigns the tapped candidate to LeftAdapter's current row only when no row holds it yet;
         * a tap on a taken candidate changes nothing but still redraws. LeftAdapter.setTarget
         * redraws the left list, and this adapter then redraws itself so the masks follow the new
         * pairing. If the current row already had a candidate, that one is replaced and loses its
         * mask, because containsTarget no longer finds it.
         */
        private void onTarget(int position) {
            if (mLeftAdapter != null) {
                if (!mLeftAdapter.containsTarget(position)) {
                    mLeftAdapter.setTarget(position);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        private boolean isImageFileName(String option) {
            if (!TextUtils.isEmpty(option)) {
                for (String suffix : IMAGE_SUFFIXES) {
                    if (option.endsWith(suffix)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Cell for a left prompt: the prompt's own image or text, a target area showing the paired
     * candidate as image or text, and a cancel button that clears the pair.
     */
    private class LeftViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public View imageContainer;
        public ImageView imageView;
        public TextView textView;
        public View targetContainer;
        public View targeImageContainer;
        public ImageView targetImage;
        public TextView targetText;
        public ImageView cancelButton;

        public LeftViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            imageContainer = itemView.findViewById(R.id.image_option);
            imageView = (ImageView) itemView.findViewById(R.id.image_option_content);
            textView = (TextView) itemView.findViewById(R.id.text_option);
            targetContainer = itemView.findViewById(R.id.selected_container);
            targeImageContainer = itemView.findViewById(R.id.image_target);
            targetImage = (ImageView) itemView.findViewById(R.id.image_target_content);
            targetText = (TextView) itemView.findViewById(R.id.text_target);
            cancelButton = (ImageView)itemView.findViewById(R.id.cancel_selection);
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

        public void showTargetImage(Uri imageUri) {
            targeImageContainer.setVisibility(View.VISIBLE);
            targetText.setVisibility(View.GONE);
            targetImage.setImageURI(imageUri);
        }

        public void showTargetText(String option) {
            targeImageContainer.setVisibility(View.GONE);
            targetText.setVisibility(View.VISIBLE);
            targetText.setText(option);
        }
    }

    /**
     * Owns the pairing: targets maps each left index to the chosen right index, with -1 meaning
     * none, and selection is the current row that the next right tap fills. selection starts at 0,
     * so the first row is current before any tap.
     */
    private class LeftAdapter extends RecyclerView.Adapter<LeftViewHolder> {
        private List<String> options = new ArrayList<>();
        private SparseIntArray targets = new SparseIntArray();
        private int selection = 0;

        public LeftAdapter(List<String> options) {
            this.options.clear();
            this.options.addAll(options);

            // Seeds -1 for every left index, so targets.size() equals the option count and every
            // key from 0 to n-1 exists; validateTargets, setTarget and the binds rely on this.
            for (int i = 0; i < options.size(); i++) {
                targets.put(i, -1);
            }
        }

        /**
         * True only when every left row has a non-negative target; with no left options it returns
         * true.
         */
        public boolean validateTargets() {
            boolean ret = true;
            for (int i = 0; i < options.size(); i++) {
                if (targets.get(i) < 0) {
                    ret = false;
                    break;
                }
            }

            return ret;
        }

        public void setTarget(int targetPosition) {
            // The range check keeps a pair from being stored under a row index that has no option.
            if (selection >= 0 && selection < targets.size()) {
                targets.put(selection, targetPosition);
            }
            notifyDataSetChanged();
        }

        /**
         * Linear scan over the stored values; true if any row is paired with targetPosition.
         */
        public boolean containsTarget(int targetPosition) {
            boolean ret = false;
            for (int i = 0; i < targets.size(); i++) {
                if (targetPosition == targets.valueAt(i)) {
                    ret = true;
                    break;
                }
            }
            return ret;
        }

		/**
		 * Called only after validateTargets, so no target is -1 here. It adds one to each row's
		 * zero-based target, compares that with the one-based answer at the same index, and
		 * returns 0 at the first mismatch. For example, targets {0→2, 1→0} against answers [3, 1]
		 * give 3 and 1; both match, so the question's score is returned.
		 */
		public int mark() {
			for (int i = 0; i < options.size(); i++) {
				int selected = targets.get(i) + 1;
				int answer = mMyQuestion.getAnswers().get(i);
				if (selected != answer) {
					return 0;
				}
			}

			return mMyQuestion.getScore();
		}

        @Override
        public LeftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.matching_item_layout, parent, false);
            return new LeftViewHolder(v);
        }

        @Override
        public void onBindViewHolder(LeftViewHolder holder, final int position) {
            String option = options.get(position);
            // Defaults are set first and then overwritten below for the current row or the others,
            // because holders are recycled.
            holder.imageContainer.setBackgroundResource(R.color.transparent);
            holder.textView.setBackgroundResource(R.drawable.choice_bg_nor);
            holder.textView.setTextColor(getResources().getColor(R.color.question_text_color));

            if (selection == position) {
                holder.imageContainer.setBackgroundResource(R.color.colorAccent);
                holder.textView.setBackgroundResource(R.drawable.choice_bg_selected);
                holder.textView.setTextColor(getResources().getColor(R.color.white));
            } else {
                holder.imageContainer.setBackgroundResource(R.color.transparent);
                holder.textView.setBackgroundResource(R.drawable.choice_bg_nor);
                holder.textView.setTextColor(getResources().getColor(R.color.question_text_color));
            }
            // A tap on a row's image or text makes it current; the next right tap pairs with it.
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

            if (isImageFileName(option)) {
                holder.showImageOption(mMyQuestion.getLeftImage(getActivity(), position));
            } else {
                holder.showTextOption(option);
            }

            // Shows the paired candidate under this row. The area is hidden when the target is -1;
            // otherwise the candidate from the question's right list is shown as an image or as
            // text, using the same suffix test.
            if (position < targets.size()) {
                int targetPosition = targets.get(position);
                if (-1 == targetPosition) {
                    holder.targetContainer.setVisibility(View.GONE);
                }
                else {
                    String value = mMyQuestion.getRight().get(targetPosition);
                    if (!TextUtils.isEmpty(value)) {
                        holder.targetContainer.setVisibility(View.VISIBLE);
                        if (isImageFileName(value)) {
                            holder.showTargetImage(mMyQuestion.getRightImage(getActivity(), targetPosition));
                        }
                        else {
                            holder.showTargetText(value);
                        }
                    }
                }

                // Cancel clears this row's pair and redraws both lists, so the candidate loses its
                // mask on the right and can be chosen again; the current row does not change.
                holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        targets.put(position, -1);
                        notifyDataSetChanged();
                        mRightAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return options.size();
        }

        /**
         * Same case-sensitive suffix test as in RightAdapter; null or empty strings count as text.
         */
        private boolean isImageFileName(String option) {
            if (!TextUtils.isEmpty(option)) {
                for (String suffix : IMAGE_SUFFIXES) {
                    if (option.endsWith(suffix)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

}
