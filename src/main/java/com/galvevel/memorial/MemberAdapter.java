/*
 * Feeds a RecyclerView with one memorial card per Member. onCreateViewHolder inflates the card
 * layout and gives it the themed frame background, and each MemberViewHolder then fills in the
 * name, mother line, date and a fixed closing text in bind. Binding repeats the frame lookup from
 * DisplaySettingsConfig and tints the first CardView child by theme, because recycled holders skip
 * onCreateViewHolder and would keep an older frame. Each bind also restarts the holder's looping
 * candle animations, cancelling the previous ones held in flameAnimators, and plays a
 * fade-and-slide entrance delayed by position. The member list is stored as given and is swapped
 * whole through updateMembers.
 */
package com.galvevel.memorial;

import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {
    /**
     * May be null; getItemCount then reports zero rows, so RecyclerView never asks
     * onBindViewHolder to index into a null list.
     */
    private List<Member> members;
    private Random random = new Random();

    /**
     * Keeps the caller's list object rather than a copy, so edits the caller makes to it reach the
     * screen only after the adapter is notified.
     */
    public MemberAdapter(List<Member> members) {
        this.members = members;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_member_card, parent, false);
        
        // Set frame background when the view is created
        int frameResId = DisplaySettingsConfig.getMemorialFrameDrawable(view.getContext());
        // A resource id of 0 is never valid on Android and is treated as no frame, so the inflated
        // layout keeps its own background.
        if (frameResId != 0) {
            // getDrawable with a null theme loads the resource without theme attributes;
            // setBackgroundResource is used only when that returns null.
            Drawable frameDrawable = view.getContext().getResources().getDrawable(frameResId, null);
            if (frameDrawable != null) {
                view.setBackground(frameDrawable);
            } else {
                view.setBackgroundResource(frameResId);
            }
        }
        
        return new MemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        // position indexes members directly, so the list must not change size behind the adapter's
        // back, or get() can throw.
        Member member = members.get(position);
        holder.bind(member, position);
    }

    @Override
    public int getItemCount() {
        return members != null ? members.size() : 0;
    }

    /**
     * Replaces the whole list and invalidates every row with no diffing, so each visible holder is
     * rebound and its entrance fade and flames restart.
     */
    public void updateMembers(List<Member> newMembers) {
        this.members = newMembers;
        notifyDataSetChanged();
    }

    /**
     * Holds the views of one card and re-applies theme, text and animations each time RecyclerView
     * reuses it for another member.
     */
    static class MemberViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView motherText;
        private TextView dateText;
        private TextView tnzbhText;
        private View candleFlame;
        // The flame animators this holder started last, cancelled before a rebind starts new ones.
        private final List<ObjectAnimator> flameAnimators = new ArrayList<>();
        /**
         * Stays null when the root has no direct CardView child, and bind then skips the tint.
         */
        private androidx.cardview.widget.CardView innerCardView; // Reference to the first child CardView

        public MemberViewHolder(View itemView) {
            super(itemView);
            // Take the first direct child of the root that is a CardView
            if (itemView instanceof ViewGroup) {
                ViewGroup root = (ViewGroup) itemView;
                for (int i = 0; i < root.getChildCount(); i++) {
                    View child = root.getChildAt(i);
                    if (child instanceof androidx.cardview.widget.CardView) {
                        innerCardView = (androidx.cardview.widget.CardView) child;
                        break;
                    }
                }
            }
            
            // Looked up once per holder so bind does not search the tree on every scroll;
            // candle_glow is the one view looked up again on each animation start.
            nameText = itemView.findViewById(R.id.member_name);
            motherText = itemView.findViewById(R.id.member_mother);
            dateText = itemView.findViewById(R.id.member_date);
            tnzbhText = itemView.findViewById(R.id.member_tnzbh);
            candleFlame = itemView.findViewById(R.id.candle_flame);
        }

        /**
         * Runs the theme step inside its own try block, so a failed frame lookup is logged and the
         * text, visibility and animation steps below still run for this member.
         */
        public void bind(Member member, int position) {
            // Update frame background and inner CardView every time we bind to ensure changes during scrolling
            // Note: onCreateViewHolder won't be called again for recycled views, so we need to update here
            try {
                // Force update the frame
                int frameResId = DisplaySettingsConfig.getMemorialFrameDrawable(itemView.getContext());
                String currentTheme = DisplaySettingsConfig.getTheme();
                // Only the exact string "curtain" selects the translucent card color; any other
                // theme, including a null one, gets the opaque color, because equals is called on
                // the literal.
                boolean isCurtainTheme = "curtain".equals(currentTheme);
                
                android.util.Log.d("MemberAdapter", "bind() called - position: " + position + ", theme: " + currentTheme + ", frameResId: " + frameResId);
                
                if (frameResId != 0) {
                    Drawable frameDrawable = itemView.getContext().getResources().getDrawable(frameResId, null);
                    if (frameDrawable != null) {
                        itemView.setBackground(frameDrawable);
                        android.util.Log.d("MemberAdapter", "Successfully set frame background using Drawable - resId: " + frameResId);
                    } else {
                        // Fallback to setBackgroundResource
                        itemView.setBackgroundResource(frameResId);
                        android.util.Log.d("MemberAdapter", "Used setBackgroundResource fallback - resId: " + frameResId);
                    }
                } else {
                    // With id 0 the background is left untouched, so a recycled row keeps whatever
                    // frame it showed for its previous member.
                    android.util.Log.e("MemberAdapter", "ERROR: Failed to get frame drawable - theme: " + currentTheme);
                }
                
                // Also update the inner CardView's color depending on the theme
                if (innerCardView != null) {
                    if (isCurtainTheme) {
                        // Alpha byte 0x80 is 128 of 255, so roughly half of what lies behind the
                        // card, including the frame drawable, shows through.
                        innerCardView.setCardBackgroundColor(0x80123456); // Semi-transparent (ARGB: 0x80123456)
                    } else {
                        innerCardView.setCardBackgroundColor(0xFF1A1A1A); // Opaque dark gray
                    }
                }
            } catch (Exception e) {
                android.util.Log.e("MemberAdapter", "Exception in bind() while updating frame: " + e.getMessage(), e);
            }
            
            // Name with memorial suffix
            String suffix = member.getMemorialSuffix() != null ? member.getMemorialSuffix() : "ז״ל";
            String displayName = member.getName() + " " + suffix;
            nameText.setText(displayName);

            // Gender notation and mother's name
            if (member.getGender() != null && !member.getGender().isEmpty() && 
                member.getMotherName() != null && !member.getMotherName().isEmpty()) {
                // The mother line is shown only when both gender and mother name are non-empty;
                // otherwise the view is GONE, so the layout closes the gap and text left from an
                // earlier member is hidden.
                String motherLine = member.getGender() + " " + member.getMotherName();
                motherText.setText(motherLine);
                motherText.setVisibility(View.VISIBLE);
            } else {
                motherText.setVisibility(View.GONE);
            }

            // Hebrew death date with optional year
            if (member.getHebrewDate() != null && !member.getHebrewDate().isEmpty()) {
                // This local String shadows the dateText field, which is why the view is reached
                // as this.dateText below.
                String dateText = member.getHebrewDate();
                // Add death year if available
                if (member.getDeathYear() != null) {
                    // getDeathYear is unboxed into the int parameter only after the null check; a
                    // member with year 5784, for example, shows the date followed by the table
                    // entry for 5784 in parentheses.
                    String yearName = getHebrewYearName(member.getDeathYear());
                    dateText = dateText + " (" + yearName + ")";
                }
                this.dateText.setText(dateText);
                this.dateText.setVisibility(View.VISIBLE);
            } else {
                // Hiding instead of clearing is enough, since a later member with a date sets both
                // text and visibility again.
                this.dateText.setVisibility(View.GONE);
            }

            // TNZB"H
            tnzbhText.setText("ת.נ.צ.ב.ה");

            // Animate candle flame
            animateCandleFlame();

            // Fade in animation with staggered delay
            itemView.setAlpha(0f);
            // Alpha and offset are reset before animating because a recycled view would otherwise
            // start from its finished state and show no entrance; the row begins invisible and 20
            // px below its place.
            itemView.setTranslationY(20f);
            // The delay grows with adapter position up to the tenth row: position 4 waits 200 ms,
            // and position 40 waits 500 ms like every row from position 10 on.
            itemView.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(300L)
                    .setStartDelay(Math.min(position, 10) * 50)
                    .setInterpolator(new android.view.animation.AccelerateDecelerateInterpolator())
                    .start();
        }

        /**
         * Cancelling comes first because every animator here repeats forever, and without it each
         * rebind of a recycled holder would stack more animators on the same views. All animators
         * share one random start delay so flame and glow begin together, while their separate
         * random durations let them drift out of step afterwards.
         */
        private void animateCandleFlame() {
            for (ObjectAnimator running : flameAnimators) running.cancel();
            flameAnimators.clear();
            if (candleFlame != null) {
                View candleGlow = itemView.findViewById(R.id.candle_glow);
                Random random = new Random();
                // nextFloat lies in [0, 1), so the delay is 0 up to just under 2000 ms; a card can
                // show a still flame for up to two seconds, and neighbouring cards rarely flicker
                // in step.
                float phase = random.nextFloat() * 2000; // Random start phase (0-2000ms)
                
                // Flicker the flame's alpha
                ObjectAnimator flicker = ObjectAnimator.ofFloat(candleFlame, "alpha", 0.7f, 1f);
                // nextInt(200) yields 0 to 199, so one half-cycle lasts 300 to 499 ms; with
                // REVERSE the alpha runs 0.7 to 1 and back, one full flicker taking twice that.
                flicker.setDuration(random.nextInt(200) + 300); // 300-500ms
                flicker.setRepeatCount(ObjectAnimator.INFINITE);
                flicker.setRepeatMode(ObjectAnimator.REVERSE);
                flicker.setStartDelay((long) phase);
                flicker.start();
                flameAnimators.add(flicker);

                // Sideways sway of the flame
                ObjectAnimator sway = ObjectAnimator.ofFloat(candleFlame, "translationX", -2f, 2f);
                // translationX is in pixels, so the flame swings 4 px in total, from 2 px left to
                // 2 px right of its resting place.
                sway.setDuration(random.nextInt(300) + 500); // 500-800ms
                sway.setRepeatCount(ObjectAnimator.INFINITE);
                sway.setRepeatMode(ObjectAnimator.REVERSE);
                sway.setStartDelay((long) phase);
                sway.start();
                flameAnimators.add(sway);

                // Subtle glow pulse
                if (candleGlow != null) {
                    // The glow view is optional in the layout; without it only flicker and sway
                    // run, and flameAnimators holds two entries instead of three.
                    ObjectAnimator glowPulse = ObjectAnimator.ofFloat(candleGlow, "alpha", 0.3f, 0.6f);
                    glowPulse.setDuration(random.nextInt(200) + 400); // 400-600ms
                    glowPulse.setRepeatCount(ObjectAnimator.INFINITE);
                    glowPulse.setRepeatMode(ObjectAnimator.REVERSE);
                    glowPulse.setStartDelay((long) phase);
                    glowPulse.start();
                    flameAnimators.add(glowPulse);
                }
            }
        }

        /**
         * Inside the range it builds a fresh map of all 161 entries on every call and looks the
         * year up; outside it the year comes back as decimal digits, so 5900 returns "5900".
         */
        private String getHebrewYearName(int year) {
            // Table lookup for years 5660-5820; other years are shown as numbers
            if (year >= 5660 && year <= 5820) {
                // Return Hebrew year name representation
                Map<Integer, String> yearNames = new HashMap<>();
                yearNames.put(5660, "תר\"ס");
                yearNames.put(5661, "תרס\"א");
                yearNames.put(5662, "תרס\"ב");
                yearNames.put(5663, "תרס\"ג");
                yearNames.put(5664, "תרס\"ד");
                yearNames.put(5665, "תרס\"ה");
                yearNames.put(5666, "תרס\"ו");
                yearNames.put(5667, "תרס\"ז");
                yearNames.put(5668, "תרס\"ח");
                yearNames.put(5669, "תרס\"ט");
                yearNames.put(5670, "תר\"ע");
                yearNames.put(5671, "תרע\"א");
                yearNames.put(5672, "תרע\"ב");
                yearNames.put(5673, "תרע\"ג");
                yearNames.put(5674, "תרע\"ד");
                yearNames.put(5675, "תרע\"ה");
                yearNames.put(5676, "תרע\"ו");
                yearNames.put(5677, "תרע\"ז");
                yearNames.put(5678, "תרע\"ח");
                yearNames.put(5679, "תרע\"ט");
                yearNames.put(5680, "תר\"ף");
                yearNames.put(5681, "תרפ\"א");
                yearNames.put(5682, "תרפ\"ב");
                yearNames.put(5683, "תרפ\"ג");
                yearNames.put(5684, "תרפ\"ד");
                yearNames.put(5685, "תרפ\"ה");
                yearNames.put(5686, "תרפ\"ו");
                yearNames.put(5687, "תרפ\"ז");
                yearNames.put(5688, "תרפ\"ח");
                yearNames.put(5689, "תרפ\"ט");
                yearNames.put(5690, "תר\"ץ");
                yearNames.put(5691, "תרצ\"א");
                yearNames.put(5692, "תרצ\"ב");
                yearNames.put(5693, "תרצ\"ג");
                yearNames.put(5694, "תרצ\"ד");
                yearNames.put(5695, "תרצ\"ה");
                yearNames.put(5696, "תרצ\"ו");
                yearNames.put(5697, "תרצ\"ז");
                yearNames.put(5698, "תרצ\"ח");
                yearNames.put(5699, "תרצ\"ט");
                yearNames.put(5700, "ת\"ש");
                yearNames.put(5701, "תש\"א");
                yearNames.put(5702, "תש\"ב");
                yearNames.put(5703, "תש\"ג");
                yearNames.put(5704, "תש\"ד");
                yearNames.put(5705, "תש\"ה");
                yearNames.put(5706, "תש\"ו");
                yearNames.put(5707, "תש\"ז");
                yearNames.put(5708, "תש\"ח");
                yearNames.put(5709, "תש\"ט");
                yearNames.put(5710, "תש\"י");
                yearNames.put(5711, "תשי\"א");
                yearNames.put(5712, "תשי\"ב");
                yearNames.put(5713, "תשי\"ג");
                yearNames.put(5714, "תשי\"ד");
                yearNames.put(5715, "תשט\"ו");
                yearNames.put(5716, "תשט\"ז");
                yearNames.put(5717, "תשי\"ז");
                yearNames.put(5718, "תשי\"ח");
                yearNames.put(5719, "תשי\"ט");
                yearNames.put(5720, "תש\"ך");
                yearNames.put(5721, "תשכ\"א");
                yearNames.put(5722, "תשכ\"ב");
                yearNames.put(5723, "תשכ\"ג");
                yearNames.put(5724, "תשכ\"ד");
                yearNames.put(5725, "תשכ\"ה");
                yearNames.put(5726, "תשכ\"ו");
                yearNames.put(5727, "תשכ\"ז");
                yearNames.put(5728, "תשכ\"ח");
                yearNames.put(5729, "תשכ\"ט");
                yearNames.put(5730, "תש\"ל");
                yearNames.put(5731, "תשל\"א");
                yearNames.put(5732, "תשל\"ב");
                yearNames.put(5733, "תשל\"ג");
                yearNames.put(5734, "תשל\"ד");
                yearNames.put(5735, "תשל\"ה");
                yearNames.put(5736, "תשל\"ו");
                yearNames.put(5737, "תשל\"ז");
                yearNames.put(5738, "תשל\"ח");
                yearNames.put(5739, "תשל\"ט");
                yearNames.put(5740, "תש\"ם");
                yearNames.put(5741, "תשמ\"א");
                yearNames.put(5742, "תשמ\"ב");
                yearNames.put(5743, "תשמ\"ג");
                yearNames.put(5744, "תשמ\"ד");
                yearNames.put(5745, "תשמ\"ה");
                yearNames.put(5746, "תשמ\"ו");
                yearNames.put(5747, "תשמ\"ז");
                yearNames.put(5748, "תשמ\"ח");
                yearNames.put(5749, "תשמ\"ט");
                yearNames.put(5750, "תש\"ן");
                yearNames.put(5751, "תשנ\"א");
                yearNames.put(5752, "תשנ\"ב");
                yearNames.put(5753, "תשנ\"ג");
                yearNames.put(5754, "תשנ\"ד");
                yearNames.put(5755, "תשנ\"ה");
                yearNames.put(5756, "תשנ\"ו");
                yearNames.put(5757, "תשנ\"ז");
                yearNames.put(5758, "תשנ\"ח");
                yearNames.put(5759, "תשנ\"ט");
                yearNames.put(5760, "תש\"ס");
                yearNames.put(5761, "תשס\"א");
                yearNames.put(5762, "תשס\"ב");
                yearNames.put(5763, "תשס\"ג");
                yearNames.put(5764, "תשס\"ד");
                yearNames.put(5765, "תשס\"ה");
                yearNames.put(5766, "תשס\"ו");
                yearNames.put(5767, "תשס\"ז");
                yearNames.put(5768, "תשס\"ח");
                yearNames.put(5769, "תשס\"ט");
                yearNames.put(5770, "תש\"ע");
                yearNames.put(5771, "תשע\"א");
                yearNames.put(5772, "תשע\"ב");
                yearNames.put(5773, "תשע\"ג");
                yearNames.put(5774, "תשע\"ד");
                yearNames.put(5775, "תשע\"ה");
                yearNames.put(5776, "תשע\"ו");
                yearNames.put(5777, "תשע\"ז");
                yearNames.put(5778, "תשע\"ח");
                yearNames.put(5779, "תשע\"ט");
                yearNames.put(5780, "תש\"פ");
                yearNames.put(5781, "תשפ\"א");
                yearNames.put(5782, "תשפ\"ב");
                yearNames.put(5783, "תשפ\"ג");
                yearNames.put(5784, "תשפ\"ד");
                yearNames.put(5785, "תשפ\"ה");
                yearNames.put(5786, "תשפ\"ו");
                yearNames.put(5787, "תשפ\"ז");
                yearNames.put(5788, "תשפ\"ח");
                yearNames.put(5789, "תשפ\"ט");
                yearNames.put(5790, "תש\"ץ");
                yearNames.put(5791, "תשצ\"א");
                yearNames.put(5792, "תשצ\"ב");
                yearNames.put(5793, "תשצ\"ג");
                yearNames.put(5794, "תשצ\"ד");
                yearNames.put(5795, "תשצ\"ה");
                yearNames.put(5796, "תשצ\"ו");
                yearNames.put(5797, "תשצ\"ז");
                yearNames.put(5798, "תשצ\"ח");
                yearNames.put(5799, "תשצ\"ט");
                yearNames.put(5800, "ת\"ת");
                yearNames.put(5801, "תת\"א");
                yearNames.put(5802, "תת\"ב");
                yearNames.put(5803, "תת\"ג");
                yearNames.put(5804, "תת\"ד");
                yearNames.put(5805, "תת\"ה");
                yearNames.put(5806, "תת\"ו");
                yearNames.put(5807, "תת\"ז");
                yearNames.put(5808, "תת\"ח");
                yearNames.put(5809, "תת\"ט");
                yearNames.put(5810, "תת\"י");
                yearNames.put(5811, "תתי\"א");
                yearNames.put(5812, "תתי\"ב");
                yearNames.put(5813, "תתי\"ג");
                yearNames.put(5814, "תתי\"ד");
                yearNames.put(5815, "תתט\"ו");
                yearNames.put(5816, "תתט\"ז");
                yearNames.put(5817, "תתי\"ז");
                yearNames.put(5818, "תתי\"ח");
                yearNames.put(5819, "תתי\"ט");
                yearNames.put(5820, "תת\"ך");
                // Each year from 5660 to 5820 has an entry, so the default here gives the same
                // digits as the return below.
                return yearNames.getOrDefault(year, String.valueOf(year));
            }
            return String.valueOf(year);
        }
    }
}
