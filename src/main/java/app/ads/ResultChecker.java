package app.ads;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renrarex.mystock.R;

public class ResultChecker {
    /**
     * Hands the back press to the page shown in flContent; true when that page handled it.
     */
    public static boolean handleBackPressed(FragmentActivity activity) {
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
        return (page instanceof Validatable) && ((Validatable) page).isValid();
    }
}
