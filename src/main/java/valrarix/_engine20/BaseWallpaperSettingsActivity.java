/*
 * Gives a wallpaper's settings screen two click listeners, each building a dialog from a layout
 * for the clicked preference. The listener reads the preference's current string from
 * getGlobalPrefs(), falling back to the default the listener was built with, and sets the dialog's
 * widgets from it. Pressing OK turns the widgets back into a string and passes it to store, which
 * writes it under the preference's key. Cancel writes nothing.
 */
package valrarix._engine20;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A wallpaper's settings screen, with listeners that open a colour picker or a slider on a
 * preference and store the value chosen under its key when OK is pressed.
 */
public abstract class BaseWallpaperSettingsActivity extends PreferenceActivity {

	/**
	 * The preferences the wallpaper reads, which the dialogs read and write.
	 */
	protected abstract SharedPreferences getGlobalPrefs();

	/**
	 * Picks a colour by hue, saturation, value and alpha; it is stored as "r g b a", 0..1 each,
	 * the form Vector4.set(String, min, max) reads.
	 */
	public class PrefButtonColorListener implements Preference.OnPreferenceClickListener {
		private final String defaultColor;

		public PrefButtonColorListener(String defaultColor) {
			this.defaultColor = defaultColor;
		}

		/**
		 * Returning true marks the click as handled. A colour picked here is saved only from the
		 * OK button's handler.
		 */
		public boolean onPreferenceClick(final Preference preference) {
			final Vector4 color = new Vector4();
			// The stored or default colour string is parsed into 0..1 channels, then scaled to
			// 0..255 for RGBToHSV. That call fills hsv with hue in degrees (0..360) and saturation
			// and value as 0..1.
			color.set(getGlobalPrefs().getString(preference.getKey(), defaultColor), 0.0f, 1.0f);
			final float[] hsv = new float[3];
			Color.RGBToHSV(Math.round(color.x * 255.0f), Math.round(color.y * 255.0f), Math.round(color.z * 255.0f), hsv);

			final View view = getLayoutInflater().inflate(R.layout.color_picker, null);
			final View preview = view.findViewById(R.id.preview);
			final SeekBar hue = (SeekBar) view.findViewById(R.id.hue);
			final SeekBar saturation = (SeekBar) view.findViewById(R.id.saturation);
			final SeekBar value = (SeekBar) view.findViewById(R.id.value);
			final SeekBar alpha = (SeekBar) view.findViewById(R.id.alpha);
			// The hue bar holds whole degrees, and the saturation, value and alpha bars hold
			// percents. A stored colour can therefore come back slightly changed after a round
			// trip.
			hue.setProgress(Math.round(hsv[0]));
			saturation.setProgress(Math.round(hsv[1] * 100.0f));
			value.setProgress(Math.round(hsv[2] * 100.0f));
			alpha.setProgress(Math.round(color.a * 100.0f));

			final SeekBar.OnSeekBarChangeListener showColor = new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Alpha percent times 2.55 gives the 0..255 alpha that HSVToColor takes; for
					// example, 100 gives 255 and 50 gives 128 after rounding.
					preview.setBackgroundColor(Color.HSVToColor(Math.round(alpha.getProgress() * 2.55f), new float[] {
						hue.getProgress(), saturation.getProgress() / 100.0f, value.getProgress() / 100.0f }));
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			};
			hue.setOnSeekBarChangeListener(showColor);
			saturation.setOnSeekBarChangeListener(showColor);
			value.setOnSeekBarChangeListener(showColor);
			alpha.setOnSeekBarChangeListener(showColor);
			// Paints the preview once from the starting bar positions, so it shows the stored
			// colour before the user moves any bar.
			showColor.onProgressChanged(hue, hue.getProgress(), false);

			new AlertDialog.Builder(BaseWallpaperSettingsActivity.this)
				.setTitle(R.string.color_dialog_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// HSVToColor is called without an alpha here, so the alpha is taken from
						// its own bar alone. For example, full red at alpha 50 is saved as "1.0
						// 0.0 0.0 0.5".
						final int rgb = Color.HSVToColor(new float[] {
							hue.getProgress(), saturation.getProgress() / 100.0f, value.getProgress() / 100.0f });
						store(preference, Color.red(rgb) / 255.0f + " " + Color.green(rgb) / 255.0f + " "
							+ Color.blue(rgb) / 255.0f + " " + alpha.getProgress() / 100.0f);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
			return true;
		}
	}

	/**
	 * Picks a whole number from min to max; it is stored as its decimal string.
	 */
	public class PrefButtonSliderListener implements Preference.OnPreferenceClickListener {
		private final String title;
		private final String defaultValue;
		private final int min;
		private final int max;
		private final String minLabel;
		private final String maxLabel;

		public PrefButtonSliderListener(String title, String defaultValue, int min, int max, String minLabel, String maxLabel) {
			this.title = title;
			this.defaultValue = defaultValue;
			this.min = min;
			this.max = max;
			this.minLabel = minLabel;
			this.maxLabel = maxLabel;
		}

		public boolean onPreferenceClick(final Preference preference) {
			final View view = getLayoutInflater().inflate(R.layout.value_slider, null);
			final TextView center = (TextView) view.findViewById(R.id.SliderLabelCenter);
			final SeekBar bar = (SeekBar) view.findViewById(R.id.SliderBar);
			((TextView) view.findViewById(R.id.SliderLabelLeft)).setText(minLabel);
			((TextView) view.findViewById(R.id.SliderLabelRight)).setText(maxLabel);

			// The bar runs from 0 to max - min and its progress is the offset from min. For
			// example, with min 10 and max 50 the bar goes up to 40, and a stored "25" sets
			// progress 15.
			bar.setMax(max - min);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					center.setText(String.valueOf(min + progress));
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// Integer.parseInt throws if the stored string is not a whole number. A value outside
			// min..max is clamped by the SeekBar to its ends.
			bar.setProgress(Integer.parseInt(getGlobalPrefs().getString(preference.getKey(), defaultValue)) - min);
			// The label is set by hand because setProgress does not call the listener when the
			// progress does not change. A stored value equal to min leaves progress at its default
			// 0, so without this line the label would stay blank.
			center.setText(String.valueOf(min + bar.getProgress()));

			new AlertDialog.Builder(BaseWallpaperSettingsActivity.this)
				.setTitle(title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						store(preference, String.valueOf(min + bar.getProgress()));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
			return true;
		}
	}

	/**
	 * commit writes the preference synchronously and reports whether it succeeded; that result is
	 * ignored here.
	 */
	private void store(Preference preference, String value) {
		getGlobalPrefs().edit().putString(preference.getKey(), value).commit();
	}
}
