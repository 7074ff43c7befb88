/*
 * Lists each class's homework status as a RecyclerView. Each row shows the class name, whether
 * homework is assigned, an attachment marker, and one chip per subject. The adapter keeps the list
 * it was given and a working copy; filterData rebuilds the copy from the original by class name,
 * and all positions index the copy. Tapping a row passes its ClassWiseHomework to
 * UploadHomeworkActivity.getHomework, so the context must be that activity.
 */
package com.renrira.ssms.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.renrira.ssms.R;
import com.renrira.ssms.UploadHomeworkActivity;
import com.renrira.ssms.model.ClassWiseHomework;
import com.renrira.ssms.model.HomeworkSubject;

import java.util.ArrayList;
import java.util.List;

public class UploadHomeworkAdapter extends RecyclerView.Adapter<UploadHomeworkAdapter.MyViewHolder> {

    private Context context;
    private List<ClassWiseHomework> originalHomeworkList;
    /**
     * A separate copy, so that clearing it in filterData leaves originalHomeworkList intact;
     * binding and clicks both index this list.
     */
    private List<ClassWiseHomework> homeworkList;
    /**
     * Palette of chip backgrounds; each chip picks one at random.
     */
    private int[] backgrounds = {
            R.drawable.text_bg_cyan, R.drawable.text_bg_green, R.drawable.text_bg_indigo,
            R.drawable.text_bg_red, R.drawable.text_bg_purple, R.drawable.text_bg_lime,
            R.drawable.text_bg_pink, R.drawable.text_bg_brown, R.drawable.text_bg_teal,
            R.drawable.text_bg_grey, R.drawable.text_bg_orange};

    public UploadHomeworkAdapter(Context context, List<ClassWiseHomework> homeworkList) {
        this.context = context;
        this.originalHomeworkList = homeworkList;
        this.homeworkList = new ArrayList<>(homeworkList);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.homework_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        if (holder != null) {
            ClassWiseHomework homework = homeworkList.get(position);
            holder.className.setText(homework.getClass_name());

            if (homework.isAssigned()) {
                holder.assigned.setText("Assigned");
                holder.assigned.setTextColor(ContextCompat.getColor(context, R.color.material_green_500));
                holder.assignedIcon.setText(R.string.ssms_icon_check);
                holder.assignedIcon.setTextColor(ContextCompat.getColor(context, R.color.material_green_500));
            } else {
                holder.assigned.setText("Not Assigned");
                holder.assigned.setTextColor(ContextCompat.getColor(context, R.color.material_red_500));
                holder.assignedIcon.setText(R.string.ssms_icon_cancel);
                holder.assignedIcon.setTextColor(ContextCompat.getColor(context, R.color.material_red_500));
            }

            if (homework.isAttachment()) {
                holder.attachmentIcon.setVisibility(View.VISIBLE);
            } else {
                holder.attachmentIcon.setVisibility(View.GONE);
            }

            HomeworkSubject[] homework_subjects = homework.getHomework_subjects();
            // Example: an empty array gives "No Subjects Assigned", and three subjects give "3
            // Subjects Assigned".
            holder.subjects.setText(String.format("%s Subjects Assigned", homework_subjects.length == 0 ? "No" : homework_subjects.length));
            // A recycled holder still has the previous class's chips, so they are removed before
            // new ones are added.
            holder.assignedSubjects.removeAllViews();
            for (int jIndex = 0; jIndex < homework_subjects.length; jIndex++) {
                LayoutInflater inflater = LayoutInflater.from(context);
                TextView subjectButton = (TextView) inflater.inflate(R.layout.homework_subject_icon_item, holder.assignedSubjects, false);
                String subjectName = homework_subjects[jIndex].getSubject_name();
                subjectName = subjectName == null ? "" : subjectName;
                // Capitalise the first letter of every word
                String[] split = subjectName.split("\\s+");
                String nameFirstChars = "";
                for (String splitPart : split) {
                    if (splitPart.isEmpty()) {
                        continue;
                    }
                    nameFirstChars += splitPart.substring(0, 1).toUpperCase() + splitPart.substring(1) + " ";
                }
                nameFirstChars = nameFirstChars.trim();

                subjectButton.setText(nameFirstChars);
                // The colour is drawn again on every bind, so a subject's chip can change colour
                // when the row is rebound.
                subjectButton.setBackgroundResource(backgrounds[(int) (Math.random() * backgrounds.length)]);
                holder.assignedSubjects.addView(subjectButton);
            }
        }
    }

    @Override
    public int getItemCount() {
        return homeworkList.size();
    }

    /**
     * The class name and the query are both lowercased, so case does not matter. An empty query
     * matches every class.
     */
    public void filterData(String query) {
        List<ClassWiseHomework> filteredList = new ArrayList<>();
        // Always scans the full original list, so a narrower query followed by a wider one
        // restores the rows that were hidden.
        for (ClassWiseHomework classWiseHomework : originalHomeworkList) {
            if (classWiseHomework.getClass_name().toLowerCase().contains(query.toLowerCase())) {
                filteredList.add(classWiseHomework);
            }
        }
        homeworkList.clear();
        homeworkList.addAll(filteredList);
        notifyDataSetChanged();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView className;
        private TextView subjects;
        private TextView assigned;
        private TextView assignedIcon;
        private FlexboxLayout assignedSubjects;
        private TextView attachmentIcon;

        public MyViewHolder(View mView) {
            super(mView);
            className = mView.findViewById(R.id.homework_class_name);
            subjects = mView.findViewById(R.id.homework_Subjects);
            assigned = mView.findViewById(R.id.homework_assigned);
            assignedIcon = mView.findViewById(R.id.homework_assigned_icon);
            assignedSubjects = mView.findViewById(R.id.homework_assigned_subjects_layout);
            attachmentIcon = mView.findViewById(R.id.attachment_icon);

            // The holder itself handles taps, so the click code can read its current adapter
            // position.
            mView.setOnClickListener(MyViewHolder.this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // NO_POSITION is reported while the item is being removed or the data is mid-refresh,
            // and in that case the tap is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The position refers to the filtered list, which is the one on screen.
            ClassWiseHomework homework = homeworkList.get(position);
            ((UploadHomeworkActivity) context).getHomework(homework);
        }
    }
}
