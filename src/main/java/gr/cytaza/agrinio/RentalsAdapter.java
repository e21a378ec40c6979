/*
 * Turns the list of Rentals shared with RentalsActivity into list rows, inflating a fresh row on
 * every call. Each row shows the start station, start date and bike label. A finished rental, one
 * whose end station is anything but "-", also gets a check icon, the end station and date, a
 * formatted duration and a cost. An open rental hides those fields and instead shows a coloured
 * button whose tap opens a how-to dialog for 25 seconds. getCount and getItem read the caller's
 * list directly, so the rows follow whatever that list holds when the ListView asks.
 */
package gr.cytaza.agrinio;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifTextView;

public class RentalsAdapter extends BaseAdapter {
    private List<Rentals> rentals = new ArrayList<Rentals>();
    private RentalsActivity activity;

    public RentalsAdapter(List<Rentals> rentals, RentalsActivity activity) {
        // Keeps the caller's list object itself, so this adapter and RentalsActivity.rentals are
        // one and the same list.
        this.rentals = rentals;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return this.rentals.size();
    }

    @Override
    public Object getItem(int position) {
        return this.rentals.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot in the list, not a particular
        // rental.
        return position;
    }

    public View getView(int position, View convertView, final ViewGroup parent) {
        final View result;

        // convertView is ignored and a new row is inflated each time. Because no row is reused,
        // the GONE visibilities set below never have to be reset for the next item.
        result = LayoutInflater.from(parent.getContext()).inflate(R.layout.rentals_adapter_item, parent, false);

        final Rentals currRental = this.rentals.get(position);
        // The "-" end-station marker, which RentalsActivity also uses to detect an open rental,
        // picks the branch.
        if(!currRental.getEndStation().equals("-")) {

            GifDrawable gifImage = null;
            try {
                // If the GIF cannot be loaded, gifImage stays null, and setBackground(null) leaves
                // the icon blank instead of failing the whole row.
                gifImage = new GifDrawable(result.getContext().getResources(), R.drawable.check);
            } catch (Exception e) {
                e.printStackTrace();
            }
            GifTextView complete_icon = (GifTextView) result.findViewById(R.id.complete_icon);
            complete_icon.setBackground(gifImage);

            ((TextView) result.findViewById(R.id.to_station)).setText(result.getResources().getString(R.string.code_to) + currRental.getEndStation());
            ((TextView) result.findViewById(R.id.to_date)).setText(result.getResources().getString(R.string.code_date) + currRental.getEndDate());

            // duration is parsed as a whole number and treated as minutes. A value that is not an
            // integer makes parseInt throw.
            Integer duration_min = Integer.parseInt(currRental.getDuration());
            String duration_final = "";
            // The singular minute string is used only when the minute count is exactly 1. For
            // example, 1 gives "1" plus the minute string, and 45 gives "45" plus the minutes
            // string.
            if (duration_min.intValue() < 60) {
                if (duration_min.intValue() == 1)
                    duration_final = duration_min + result.getResources().getString(R.string.code_minute);
                else
                    duration_final = duration_min + result.getResources().getString(R.string.code_minutes);
            } else if (duration_min.intValue() < 120) {
                // Between 60 and 119 the hour part is always one, so a fixed one-hour string is
                // used and only the remainder varies. 60 gives the one-hour string alone, 61 gives
                // one-hour-and, 1 and minute, and 75 gives one-hour-and, 15 and minutes.
                if (duration_min % 60 == 0)
                    duration_final = result.getResources().getString(R.string.code_1_hour);
                else if (duration_min % 60 == 1)
                    duration_final = result.getResources().getString(R.string.code_1_hour_and) + (duration_min % 60) + result.getResources().getString(R.string.code_minute);
                else
                    duration_final = result.getResources().getString(R.string.code_1_hour_and) + (duration_min % 60) + result.getResources().getString(R.string.code_minutes);
            } else {
                // From 120 up, the hour count comes from integer division. 180 gives "3" and the
                // hours string, 121 gives 2, hours-and, 1 and minute, and 135 gives 2, hours-and,
                // 15 and minutes.
                if (duration_min % 60 == 0)
                    duration_final = (duration_min / 60) + result.getResources().getString(R.string.code_hours);
                else if (duration_min % 60 == 1)
                    duration_final = (duration_min / 60) + result.getResources().getString(R.string.code_hours_and) + (duration_min % 60) + result.getResources().getString(R.string.code_minute);
                else
                    duration_final = (duration_min / 60) + result.getResources().getString(R.string.code_hours_and) + (duration_min % 60) + result.getResources().getString(R.string.code_minutes);
            }
            ((TextView) result.findViewById(R.id.duration)).setText(result.getResources().getString(R.string.code_duration) + duration_final);

            // cost is read as hundredths: "1250" becomes 12.5 and then "12.50". %.2f follows the
            // device's default locale, so the decimal separator can be a comma.
            String cost = String.format("%.2f",Float.parseFloat(currRental.getCost())/100);
            ((TextView) result.findViewById(R.id.cost)).setText(result.getResources().getString(R.string.code_cost) + cost + "€");

            ((Button) result.findViewById(R.id.btn_complete_rent)).setVisibility(View.GONE);
        } else {
            ((TextView) result.findViewById(R.id.to_station)).setVisibility(View.GONE);
            ((TextView) result.findViewById(R.id.to_date)).setVisibility(View.GONE);
            ((TextView) result.findViewById(R.id.duration)).setVisibility(View.GONE);
            ((TextView) result.findViewById(R.id.cost)).setVisibility(View.GONE);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(result.getContext());
            String ProjectColor = prefs.getString("ProjectColor", "");
            // An empty or malformed colour makes parseColor throw. The catch then leaves the
            // button with its layout colour.
            if(ProjectColor != null) {
                try {
                    ((Button) result.findViewById(R.id.btn_complete_rent)).setBackgroundColor(Color.parseColor(ProjectColor));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ((Button) result.findViewById(R.id.btn_complete_rent)).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    final AlertDialog dialog = new AlertDialog.Builder(result.getContext()).create();
                    dialog.setTitle(result.getResources().getString(R.string.activity_how_to_complete));
                    dialog.setMessage(result.getResources().getString(R.string.activity_how_to_complete_text));
                    dialog.setIcon(R.drawable.rent);
                    dialog.show();
                    // Hide after some seconds
                    final Handler handler = new Handler();
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    };

                    handler.postDelayed(runnable, 25000);
                }

            });

        }


        ((TextView) result.findViewById(R.id.from_station)).setText(result.getResources().getString(R.string.code_from) + currRental.getStartStation());
        ((TextView) result.findViewById(R.id.from_date)).setText(result.getResources().getString(R.string.code_date) + currRental.getStartDate());
        ((TextView) result.findViewById(R.id.bike_label)).setText(result.getResources().getString(R.string.code_bicycle) + currRental.getBikeLabel());



        return result;
    }
}
