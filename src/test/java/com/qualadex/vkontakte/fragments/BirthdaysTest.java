package com.qualadex.vkontakte.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.SignedIn;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.Host;

/** Friends' birthdays by month, from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class BirthdaysTest extends SignedIn {
    @Test
    public void friendsAreListedUnderTheirBirthMonths() throws Exception {
        Activity activity = controller.get();
        ChatScreens.shown(controller);
        RecyclerView drawer = ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView().findViewById(R.id.dataList);
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        ChatScreens.tapOn(drawer, ChatScreens.row(drawer, activity.getString(R.string.title_birthdays)));
        Host.idle(500);
        Fragment birthdays = ChatScreens.shown(controller);
        assertTrue(birthdays instanceof BirthdaysFragment);
        RecyclerView list = birthdays.getView().findViewById(R.id.dataList);
        ChatScreens.row(list, "Vera Smirnova");
        List<String> months = Arrays.asList("February", "Boris Ivanov", "December", "Vera Smirnova");
        assertEquals(months, Host.texts(list).stream().filter(months::contains).collect(Collectors.toList()));

        ChatScreens.tapOn(list, ChatScreens.row(list, "Vera Smirnova"));
        assertEquals(3L, ChatScreens.shown(controller).getArguments().getLong("user_id"));
    }
}
