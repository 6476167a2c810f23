/*
 * Shows users who have a birth date, grouped into one titled section per distinct month-day key in
 * sorted order. setBirthdays filters, sorts, groups and adds the sections, then returns the
 * position of the section keyed to day 1 of the current month, for the caller to scroll to.
 * bindItem draws each user with a date badge that is highlighted when the birthday is at most a
 * week away.
 */
package app.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ui.DrawableCache;
import app.ui.ImageHelper;
import app.ui.ThemeColors;
import app.ui.ThemeUtils;
import app.vk.model.User;
import core.DateFormatter;

public class BirthdayAdapter extends SectionedAdapter<User> {
    @Override
    public void bindItem(RecyclerView.ViewHolder holder, User user) {
        BirthdayHolder birthdayHolder = (BirthdayHolder) holder;

        q0.i_2.w(Program.getAppContext()).z(user.photo100).l(w0.b_2.SOURCE)
                .y(new ImageHelper.CircleTransform()).o(birthdayHolder.photo);
        birthdayHolder.name.setText(user.getFullName());
        birthdayHolder.date.setText(DateFormatter.format(user.bdate));

        // Holders are recycled, so both branches set the visibility.
        String years = DateFormatter.yearsText(user.bdate);
        if (!TextUtils.isEmpty(years)) {
            birthdayHolder.years.setVisibility(View.VISIBLE);
            birthdayHolder.years.setText(years);
        } else {
            birthdayHolder.years.setVisibility(View.GONE);
        }

        // Values 0 through 7 inclusive get the filled accent circle and smaller text. Any other
        // value, negatives included, resets background, color and size, so a recycled row does not
        // keep the highlight.
        int daysLeft = DateFormatter.daysUntil(user.bdate);
        if (daysLeft >= 0 && daysLeft <= 7) {
            birthdayHolder.date.setBackground(DrawableCache.getTintedDrawable(R.drawable.circle_white, ThemeColors.accentColor()));
            birthdayHolder.date.setTextColor(ThemeUtils.getAccentTextColor());
            birthdayHolder.date.setTextSize(18f);
        } else {
            birthdayHolder.date.setBackground(null);
            birthdayHolder.date.setTextColor(ThemeColors.accentColor());
            birthdayHolder.date.setTextSize(24f);
        }
    }

    @Override
    public void bindSectionHeader(RecyclerView.ViewHolder holder, Section section) {
        SectionHolder sectionHolder = (SectionHolder) holder;
        sectionHolder.title.setText(section.getTitle());
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_birthday, parent, false);
        return new BirthdayHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder createSectionHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_birthday, parent, false);
        return new SectionHolder(view);
    }

    public int setBirthdays(List<User> users) {
        clearSections();

        // With no usable users, no sections are added and only the header count is returned.
        if (users == null || users.isEmpty())
            return hasHeader() ? 1 : 0;

        List<User> birthdays = new ArrayList<>();
        for (User u : users) {
            // don't include users without any date
            if (DayMonth.parse(u.bdate) != null) {
                birthdays.add(u);
            }
        }

        if (birthdays.isEmpty())
            return hasHeader() ? 1 : 0;

        // Sorting places equal month-day keys next to each other, which the grouping loop depends
        // on; the order itself comes from DateFormatter.compare.
        Collections.sort(birthdays, new Comparator<User>() {
            @Override
            public int compare(User o1, User o2) {
                return DateFormatter.compare(o1.bdate, o2.bdate);
            }
        });

        // select target month as the Y offset for recycler.
        String targetMonthKey = DateFormatter.monthDayKey("1." + (Calendar.getInstance().get(Calendar.MONTH) + 1));

        // Calendar.MONTH is zero-based, hence the +1 above. offsetY stays 0 unless some section's
        // key equals the key for day 1 of this month.
        int offsetY = 0;
        String prevDate = DateFormatter.monthDayKey(birthdays.get(0).bdate);
        int start = 0;
        // Each time the key changes, the run [start, i) becomes a section titled by its key.
        // Example: for keys A, A, B, the A section (indexes 0 and 1) is added at i = 2, and B is
        // added after the loop.
        for (int i = 1; i < birthdays.size(); i++) {
            String curDate = DateFormatter.monthDayKey(birthdays.get(i).bdate);
            if (!TextUtils.equals(curDate, prevDate)) {
                // subList is a view of the sorted list, and setItems stores it as is.
                int sectionIndex = addSection(prevDate, birthdays.subList(start, i));
                if (TextUtils.equals(targetMonthKey, prevDate))
                    offsetY = getSectionOffset(sectionIndex);

                prevDate = curDate;
                start = i;
            }
        }

        // The final run never meets a key change inside the loop, so it is added here.
        int sectionIndex = addSection(prevDate, birthdays.subList(start, birthdays.size()));
        if (TextUtils.equals(targetMonthKey, prevDate))
            offsetY = getSectionOffset(sectionIndex);

        // Subtracts one when a header occupies row 0 and a section matched; with no match the
        // header count is returned, as in the early returns.
        int result = offsetY == 0 ? (hasHeader() ? 1 : 0) : (hasHeader() ? offsetY - 1 : offsetY);
        return result;
    }

    private static class BirthdayHolder extends RecyclerView.ViewHolder {
        final ImageView photo, online;
        final TextView name, date, years;

        public BirthdayHolder(View view) {
            super(view);
            photo = (ImageView) view.findViewById(R.id.photo);
            online = (ImageView) view.findViewById(R.id.online);
            name = (TextView) view.findViewById(R.id.name);
            date = (TextView) view.findViewById(R.id.date);
            years = (TextView) view.findViewById(R.id.years);
        }
    }

    private static class SectionHolder extends RecyclerView.ViewHolder {
        TextView title;

        public SectionHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
        }
    }

    private static class DayMonth {
        int month;
        int day;

        /**
         * Needs at least two dot-separated parts and takes the first as day and the second as
         * month, ignoring any further part, so "12.5.1990" gives day 12, month 5. Non-numeric
         * parts make Integer.parseInt throw NumberFormatException.
         */
        static DayMonth parse(String text) {
            if (TextUtils.isEmpty(text))
                return null;

            String[] chunks = text.split("\\.");
            if (chunks.length <= 1)
                return null;

            DayMonth result = new DayMonth();
            result.day = Integer.parseInt(chunks[0]);
            result.month = Integer.parseInt(chunks[1]);
            return result;
        }
    }
}
