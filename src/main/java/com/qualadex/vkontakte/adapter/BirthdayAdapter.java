/*
 * Shows users' birthdays in a RecyclerView, grouped under month titles. groupByMonth rebuilds the
 * sections. It drops users whose birth date lacks two numeric dot-separated parts and sorts the
 * rest with TimeUtils.compareDates. It then cuts the sorted list into runs that share a month
 * name, adds each run as a titled section, and returns the list position of the current month's
 * section. The sectioned base class then sends title rows to SectionHolder and user rows to
 * BirthdayHolder, whose views onBindItem fills.
 */
package com.qualadex.vkontakte.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.TimeUtils;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ThemeHelper;
import com.qualadex.vkontakte.util.ImageTransforms.CircleTransform;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;

public class BirthdayAdapter extends SectionedAdapter<User> {

    @Override
    public void onBindItem(RecyclerView.ViewHolder holder, User user) {
        // onCreateItemViewHolder creates item rows as BirthdayHolder, so this cast holds for every
        // row that reaches onBindItem.
        final BirthdayHolder birthdayHolder = (BirthdayHolder) holder;

        // The photo is cached on disk as the source image and cropped to a circle before it is
        // shown.
        final DrawableTypeRequest photoRequest = Glide.with(Program.getAppContext()).load(user.photo100);
        photoRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        photoRequest.bitmapTransform(new CircleTransform());
        photoRequest.into(birthdayHolder.photoView);

        birthdayHolder.nameView.setText(user.getFullName());
        birthdayHolder.dateView.setText(TimeUtils.getDay(user.birthDate));

        final String years = TimeUtils.getYearsText(user.birthDate);
        // Both branches set visibility because holders are reused: a row that hid the label must
        // show it again for the next user.
        if (!TextUtils.isEmpty(years)) {
            birthdayHolder.yearsView.setVisibility(View.VISIBLE);
            birthdayHolder.yearsView.setText(years);
        } else {
            birthdayHolder.yearsView.setVisibility(View.GONE);
        }
        
        final int daysUntil = TimeUtils.daysUntil(user.birthDate);
        // Birthdays from today up to a week ahead get a tinted circle behind the date,
        // bar-coloured text and a smaller size; for example, daysUntil 3 takes this branch, while
        // 8 or a negative value takes the other. The else branch resets all three properties,
        // since a recycled holder may still carry the highlight.
        if (daysUntil >= 0 && daysUntil <= 7) {
            birthdayHolder.dateView.setBackground(StatusIcons.getTintedIcon(R.drawable.circle_white, ThemeColors.getAccentColor()));
            birthdayHolder.dateView.setTextColor(ThemeHelper.getThemeBarColor());
            birthdayHolder.dateView.setTextSize(18);
        } else {
            birthdayHolder.dateView.setBackground(null);
            birthdayHolder.dateView.setTextColor(ThemeColors.getAccentColor());
            birthdayHolder.dateView.setTextSize(24);
        }
    }

    @Override
    public void onBindSection(RecyclerView.ViewHolder holder, Section section) {
        ((SectionHolder) holder).titleView.setText(section.getTitle());
    }

    @Override
    public RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        // Item rows for single users.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_birthday, parent, false);
        return new BirthdayHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Despite the method name, this builds the title rows: the base class calls it for
        // TITLE_VIEW.
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.section_birthday, parent, false);
        return new SectionHolder(view);
    }

    public int groupByMonth(List<User> users) {
        clearSections();

        // With no users the result is 1 when a header exists and 0 otherwise; the sections were
        // already cleared above.
        if (users == null || users.isEmpty()) return hasHeaderView() ? 1 : 0;

        final List<User> withDays = new ArrayList<>();
        for (User user : users) {
            // Only users whose date passes BirthdayDate.parseDate are kept, so undated users never
            // appear in any section.
            if (BirthdayDate.parseDate(user.birthDate) != null) {
                withDays.add(user);
            }
        }
        if (withDays.isEmpty()) return hasHeaderView() ? 1 : 0;

        // order by birthday date
        Collections.sort(withDays, new Comparator<User>() {
            @Override
            public int compare(User lhs, User rhs) {
                return TimeUtils.compareDates(lhs.birthDate, rhs.birthDate);
            }
        });

        int currentMonthSection = 0;
        // The current month becomes a day.month string with day 1 (Calendar.MONTH is zero-based,
        // so March gives "1.3"). getMonthName then names it the same way it names users' dates,
        // and the two can be compared as text.
        final String currentMonth = TimeUtils.getMonthName("1." + (Calendar.getInstance().get(Calendar.MONTH) + 1));

        int lastIdx = 0;
        String previousMonth = TimeUtils.getMonthName(withDays.get(lastIdx).birthDate);
        // Walks the sorted list and closes a section each time the month name changes; the run
        // from lastIdx up to, but not including, i becomes one section.
        for (int i = 1; i < withDays.size(); i++) {
            User user = withDays.get(i);
            final String month = TimeUtils.getMonthName(user.birthDate);
            if (!TextUtils.equals(month, previousMonth)) {
                // addSection refreshes offsets, so getSectionOffset already reflects every section
                // added so far.
                int section = addSection(previousMonth, withDays.subList(lastIdx, i));
                if (TextUtils.equals(currentMonth, previousMonth)) {
                    currentMonthSection = getSectionOffset(section);
                }
                lastIdx = i;
                previousMonth = month;
            }
        }
        // The last run never meets a month change inside the loop, so it is added here.
        int section = addSection(previousMonth, withDays.subList(lastIdx, withDays.size()));
        if (TextUtils.equals(currentMonth, previousMonth)) {
            currentMonthSection = getSectionOffset(section);
        }

        // Example: with a header, a January section of 3 users takes positions 1 to 4 and February
        // starts at 5; in February this returns 4. If no section matches the current month, the
        // result stays 0.
        return hasHeaderView() && currentMonthSection > 0 ? currentMonthSection - 1 : currentMonthSection;
    }

    private static class SectionHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public SectionHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.title);
        }
    }

    private static class BirthdayHolder extends RecyclerView.ViewHolder {
        final ImageView photoView;
        final TextView nameView;
        final TextView dateView;
        final TextView yearsView;

        public BirthdayHolder(View itemView) {
            super(itemView);

            photoView = (ImageView) itemView.findViewById(R.id.photo);
            ImageView onlineView = (ImageView) itemView.findViewById(R.id.online);
            nameView = (TextView) itemView.findViewById(R.id.name);
            dateView = (TextView) itemView.findViewById(R.id.date);
            yearsView = (TextView) itemView.findViewById(R.id.years);
        }
    }

    private static class BirthdayDate {
        /**
         * Returns a non-null marker only when the date has at least two dot-separated parts and
         * the first two parse as integers. The parsed values are not kept, and a
         * NumberFormatException from them is not caught here, so it reaches groupByMonth's caller.
         */
        static BirthdayDate parseDate(String date) {
            if (TextUtils.isEmpty(date)) return null;
            final String[] split = date.split("\\.");
            if (split.length <= 1) return null;

            BirthdayDate birthdayDate = new BirthdayDate();
            // both parts must be numbers
            Integer.parseInt(split[0]);
            Integer.parseInt(split[1]);
            return birthdayDate;
        }
    }
}
