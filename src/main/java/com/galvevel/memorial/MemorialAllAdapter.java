/*
 * Adapts a list of members, where null entries mean empty slots, into themed memorial cards for a
 * RecyclerView laid out four rows high. updateMembers stores the list and triggers a full rebind;
 * onBindViewHolder hands each entry to MemberViewHolder.bind, along with the stored height, which
 * callers set via setAvailableHeight. Each bind reapplies the frame drawable and inner card colour
 * from DisplaySettingsConfig, sizes the card, fills or hides the texts, and starts the looping
 * candle animations and a staggered fade-in. Each holder keeps its own running flame animators and
 * cancels them before starting new ones.
 */
package com.galvevel.memorial;

import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A null element in members is a legal value and renders as a nearly transparent empty slot rather
 * than being skipped.
 */
public class MemorialAllAdapter extends RecyclerView.Adapter<MemorialAllAdapter.MemberViewHolder> {
    /**
     * Starts empty and is only ever replaced by updateMembers with a non-null list, so
     * getItemCount and onBindViewHolder can read it without a null case.
     */
    private List<Member> members = new ArrayList<>();
    private Random random = new Random();
    private int availableHeight = 0; // Height in pixels for exactly 4 rows

    /**
     * Only stores the value; cards pick it up on their next bind, so a caller that changes it
     * after binding needs to trigger a rebind, for example via updateMembers.
     */
    public void setAvailableHeight(int height) {
        this.availableHeight = height;
    }

    public int getAvailableHeight() {
        return availableHeight;
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, as RecyclerView requires, so the parent only supplies
        // layout params and the RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_member_card, parent, false);
        
        // Apply frame drawable based on current theme
        // Always reload the preference to get the latest value
        int frameResId = DisplaySettingsConfig.getMemorialFrameDrawable(view.getContext());
        // A zero resource id means no frame is configured, and the layout's own background is left
        // in place.
        if (frameResId != 0) {
            // Loads the drawable through the view's own context so theme-dependent attributes
            // resolve; if it comes back null, the resource id is handed to setBackgroundResource
            // instead.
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
        // The position is passed on only to stagger the fade-in delay; the available height lets
        // each card size itself to a quarter of the space.
        holder.bind(members.get(position), position, availableHeight);
    }

    @Override
    public int getItemCount() {
        // The null guard is defensive, since members is never null after construction or
        // updateMembers.
        return members != null ? members.size() : 0;
    }

    /**
     * Keeps the caller's list object itself rather than a copy, so changes the caller later makes
     * to it appear at the next rebind.
     */
    public void updateMembers(List<Member> newMembers) {
        // Always update the members list, even if it's empty (for empty slots)
        this.members = newMembers != null ? newMembers : new ArrayList<>();
        // Rebinds every visible card, which also reapplies the current theme frame and restarts
        // each card's fade-in and flame animation.
        notifyDataSetChanged();
    }

    /**
     * Static so it holds no reference to the adapter; everything bind needs (member, position,
     * height) is passed in explicitly.
     */
    static class MemberViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView motherText;
        private TextView dateText;
        private TextView tnzbhText;
        private View candleFlame;
        private View candleGlow;
        // The flame animators this holder started last, cancelled before a rebind starts new ones.
        private final List<ObjectAnimator> flameAnimators = new ArrayList<>();
        private CardView innerCardView;
        /**
         * cardView and frameView both point at itemView, so the frame background, height, alpha
         * and fade-in all act on the same root view.
         */
        private View cardView;
        private View frameView;

        /**
         * Resolves every child view once here so bind does no lookups on each recycle.
         */
        public MemberViewHolder(View itemView) {
            super(itemView);
            cardView = itemView;
            // The item view itself carries the frame background
            frameView = itemView;
            
            // Find the inner CardView among the direct children of the frame
            if (itemView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) itemView;
                // Searches only the direct children of the root; a CardView nested deeper is not
                // found, innerCardView stays null, and bind then skips the card colour.
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View child = viewGroup.getChildAt(i);
                    if (child instanceof CardView) {
                        innerCardView = (CardView) child;
                        break;
                    }
                }
            }
            
            // The four text views are used in bind without null checks, so the layout must contain
            // these ids; the candle views, by contrast, are optional.
            nameText = itemView.findViewById(R.id.member_name);
            motherText = itemView.findViewById(R.id.member_mother);
            dateText = itemView.findViewById(R.id.member_date);
            tnzbhText = itemView.findViewById(R.id.member_tnzbh);
            candleFlame = itemView.findViewById(R.id.candle_flame);
            candleGlow = itemView.findViewById(R.id.candle_glow);
        }

        /**
         * Runs in a fixed order: theme styling, then height, then content and visibility, then
         * animations. The fade-in must come last because it reads the alpha that the content step
         * sets.
         */
        public void bind(Member member, int position, int availableHeight) {
            try {
                // Ensure frame drawable is applied (reload preference each time to get latest value)
                // First, try to apply frame, then update inner card background based on theme
                int frameResId = DisplaySettingsConfig.getMemorialFrameDrawable(frameView.getContext());
                // For "curtain" theme, use dark semi-transparent background so text is readable
                String theme = DisplaySettingsConfig.getTheme();
                // Comparing from the literal side makes a null theme simply count as not curtain.
                boolean isCurtainsTheme = "curtain".equals(theme);
                
                Log.d("MemorialAllAdapter", "bind() called - position: " + position + 
                    ", theme: " + theme + ", frameResId: " + frameResId);
                
                // The frame is reapplied on every bind, not just in onCreateViewHolder, so
                // recycled holders pick up a theme change made after they were created.
                if (frameResId != 0) {
                    Drawable frameDrawable = frameView.getContext().getResources().getDrawable(frameResId, null);
                    if (frameDrawable != null) {
                        frameView.setBackground(frameDrawable);
                        Log.d("MemorialAllAdapter", "Successfully set frame background using Drawable - resId: " + frameResId);
                    } else {
                        // Fallback to setBackgroundResource if Drawable creation fails
                        frameView.setBackgroundResource(frameResId);
                        Log.d("MemorialAllAdapter", "Used setBackgroundResource fallback - resId: " + frameResId);
                    }
                } else {
                    Log.e("MemorialAllAdapter", "ERROR: Failed to get frame drawable - theme: " + theme);
                }
                
                // Update inner CardView background
                if (innerCardView != null) {
                    // Only the inner card's colour changes with theme; the frame drawable stays on
                    // the root view, so the frame still shows around it.
                    if (isCurtainsTheme) {
                        // Semi-transparent background for curtain theme
                        innerCardView.setCardBackgroundColor(0x80123456);
                    } else {
                        // Opaque dark background for other themes
                        innerCardView.setCardBackgroundColor(0xFF1A1A1A);
                    }
                }
            } catch (Exception e) {
                // Any failure while styling is logged and swallowed, so the card's height and text
                // are still bound.
                Log.e("MemorialAllAdapter", "Exception in bind() while updating frame: " + e.getMessage(), e);
            }
            
            // Set card height to match 4 rows if available height is provided
            if (availableHeight > 0) {
                // Changes the params object in place and sets it back, which asks the view to
                // re-layout with the new height.
                ViewGroup.LayoutParams params = cardView.getLayoutParams();
                float density = itemView.getContext().getResources().getDisplayMetrics().density;
                // Account for padding and margins in the grid
                int totalPadding = (int) (36 * density); // Total vertical padding and margins
                // Integer division truncates. With availableHeight 1000 and density 2, padding is
                // 72 px and the row is (1000-72)/4 = 232 px.
                int rowHeight = (availableHeight - totalPadding) / 4;
                // Ensure minimum height
                int minHeight = (int) (60 * density); // Minimum 60dp
                // Applies a floor for small spaces: with availableHeight 400 and density 2, the
                // row is (400-72)/4 = 82 px, below the 120 px minimum, so 120 is used.
                if (rowHeight < minHeight) {
                    rowHeight = minHeight;
                }
                params.height = rowHeight;
                cardView.setLayoutParams(params);
                // Sets the minimum height as well as the params height, so content measurement
                // cannot pull the card below the computed row height.
                cardView.setMinimumHeight(rowHeight);
            }

            // An empty slot keeps its space in the grid: its views are made INVISIBLE rather than
            // GONE, so the slot takes the same height as a filled one.
            if (member == null) {
                // Empty slot - make it nearly transparent with no visible elements
                nameText.setText("");
                // Only the name text is cleared; the other fields keep text from an earlier
                // binding but are hidden, and the member branch overwrites them before showing
                // them again.
                nameText.setVisibility(View.INVISIBLE);
                motherText.setVisibility(View.INVISIBLE);
                dateText.setVisibility(View.INVISIBLE);
                tnzbhText.setVisibility(View.INVISIBLE);
                if (candleFlame != null) {
                    candleFlame.setVisibility(View.INVISIBLE);
                }
                if (candleGlow != null) {
                    candleGlow.setVisibility(View.INVISIBLE);
                }
                // Make the card nearly transparent
                cardView.setAlpha(0.05f);
            } else {
                // Show elements for real members
                nameText.setVisibility(View.VISIBLE);
                
                // Display name with memorial suffix
                String suffix = member.getMemorialSuffix() != null ? member.getMemorialSuffix() : "\u05d6\u05f4\u05dc";
                // A non-null suffix is used as given, even when it is empty; only null falls back
                // to the built-in default.
                nameText.setText(member.getName() + " " + suffix);
                
                // Display gender and mother's name if available
                if (member.getGender() != null && !member.getGender().isEmpty() && 
                    member.getMotherName() != null && !member.getMotherName().isEmpty()) {
                    // Both gender and mother name must be non-empty; otherwise the line is GONE
                    // and frees its space in the card, unlike the INVISIBLE used for empty slots.
                    motherText.setText(member.getGender() + " " + member.getMotherName());
                    motherText.setVisibility(View.VISIBLE);
                } else {
                    motherText.setVisibility(View.GONE);
                }
                
                // Display Hebrew date and year
                if (member.getHebrewDate() != null && !member.getHebrewDate().isEmpty()) {
                    String dateText = member.getHebrewDate();
                    // The death year is passed on only when present. For example, a year of 5900
                    // lies outside the lookup table and is shown as "(5900)".
                    if (member.getDeathYear() != null) {
                        dateText += " (" + getHebrewYearName(member.getDeathYear()) + ")";
                    }
                    // The local variable named dateText shadows the field, so this. is required
                    // here to reach the TextView.
                    this.dateText.setText(dateText);
                    this.dateText.setVisibility(View.VISIBLE);
                } else {
                    this.dateText.setVisibility(View.GONE);
                }
                
                // Always show ת.נ.צ.ב.ה
                tnzbhText.setText("\u05ea.\u05e0.\u05e6.\u05d1.\u05d4");
                tnzbhText.setVisibility(View.VISIBLE);
                
                // The candle views may be missing from the layout, so each is touched only when it
                // was found.
                if (candleFlame != null) {
                    candleFlame.setVisibility(View.VISIBLE);
                }
                if (candleGlow != null) {
                    candleGlow.setVisibility(View.VISIBLE);
                }
                
                // Ensure card is visible for real members
                cardView.setAlpha(1.0f);
            }

            // Animations start only for real members. Empty slots get no new flame animators, and
            // their candle views are already hidden.
            if (member != null) {
                animateCandleFlame();
            }

            // Subtle fade-in animation, up to the alpha set above (0.05 for an empty slot)
            float shownAlpha = cardView.getAlpha();
            // The saved alpha must be read before zeroing it, because cardView and itemView are
            // the same view; the fade then ends at 1.0 for members and 0.05 for empty slots.
            itemView.setAlpha(0f);
            itemView.setTranslationY(20f);
            // Each card rises 20 px while fading in over 300 ms. The start delay is 30 ms per
            // position, capped at position 10: position 3 waits 90 ms, and position 15 waits 300
            // ms.
            itemView.animate()
                    .alpha(shownAlpha)
                    .translationY(0f)
                    .setDuration(300)
                    .setStartDelay(Math.min(position, 10) * 30)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .start();
        }

        /**
         * Starts a set of infinitely repeating property animators on the flame, and on the glow if
         * present, each with randomized timing so neighbouring candles do not flicker in step.
         */
        private void animateCandleFlame() {
            // Cancels and forgets the previous binding's animators first; otherwise a recycled
            // holder would stack a second set of infinite animators on the same views.
            for (ObjectAnimator running : flameAnimators) running.cancel();
            flameAnimators.clear();
            // The return comes after the clear, so a missing flame view still drops the old
            // animators; it also means the glow is never animated without a flame.
            if (candleFlame == null) return;
            
            Random random = new Random();
            // Shared offset from 0 to 499 ms for this card, so candles across the grid start at
            // different moments while the channels of one candle stay roughly aligned.
            long baseDelay = random.nextInt(500);
            
            // Moderate, natural flickering animations
            // Horizontal movement (subtle side-to-side sway)
            ObjectAnimator translationX = ObjectAnimator.ofFloat(candleFlame, "translationX", -1.5f, 1.5f, -1.0f, 1.0f, -1.5f);
            // Each keyframe list starts and ends on the same value (-1.5 here), so every repeat
            // joins the last cycle without a jump. The duration is 1500 to 1999 ms.
            translationX.setDuration(1500 + random.nextInt(500));
            // Repeats with no end, until the holder's next call to this method cancels it.
            translationX.setRepeatCount(ObjectAnimator.INFINITE);
            // The start delay applies only before the first cycle; repeats follow with no gap.
            translationX.setStartDelay(baseDelay);
            translationX.setInterpolator(new LinearInterpolator());
            translationX.start();
            flameAnimators.add(translationX);
            
            // Vertical movement (up-down breathing effect)
            ObjectAnimator translationY = ObjectAnimator.ofFloat(candleFlame, "translationY", -1.0f, 1.0f, -0.5f, 0.5f, -1.0f);
            // Durations differ per channel (1200 to 1599 ms here, versus 1500 to 1999 for sway),
            // so the combined motion drifts and does not repeat visibly.
            translationY.setDuration(1200 + random.nextInt(400));
            translationY.setRepeatCount(ObjectAnimator.INFINITE);
            // The extra 100 ms and 50 ms offsets on some channels put small phase shifts between
            // the sway, bob and stretch of one flame.
            translationY.setStartDelay(baseDelay + 100);
            translationY.setInterpolator(new AccelerateDecelerateInterpolator());
            translationY.start();
            flameAnimators.add(translationY);
            
            // Scale X (subtle width flickering)
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(candleFlame, "scaleX", 1.0f, 1.08f, 0.95f, 1.05f, 1.0f);
            scaleX.setDuration(1800 + random.nextInt(400));
            scaleX.setRepeatCount(ObjectAnimator.INFINITE);
            scaleX.setStartDelay(baseDelay);
            scaleX.setInterpolator(new AccelerateDecelerateInterpolator());
            scaleX.start();
            flameAnimators.add(scaleX);
            
            // Scale Y (height flickering - flame gets taller/shorter)
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(candleFlame, "scaleY", 1.0f, 1.1f, 0.92f, 1.06f, 1.0f);
            // Height varies more than width (0.92 to 1.1 versus 0.95 to 1.08), so the flame mainly
            // stretches vertically.
            scaleY.setDuration(1600 + random.nextInt(500));
            scaleY.setRepeatCount(ObjectAnimator.INFINITE);
            scaleY.setStartDelay(baseDelay + 50);
            scaleY.setInterpolator(new AccelerateDecelerateInterpolator());
            scaleY.start();
            flameAnimators.add(scaleY);
            
            // Rotation (subtle tilt)
            ObjectAnimator rotation = ObjectAnimator.ofFloat(candleFlame, "rotation", -1.5f, 1.5f, -1.0f, 1.0f, -1.5f);
            rotation.setDuration(2000 + random.nextInt(500));
            rotation.setRepeatCount(ObjectAnimator.INFINITE);
            rotation.setStartDelay(baseDelay);
            rotation.setInterpolator(new AccelerateDecelerateInterpolator());
            rotation.start();
            flameAnimators.add(rotation);
            
            // Alpha flickering for brightness variation
            ObjectAnimator alpha = ObjectAnimator.ofFloat(candleFlame, "alpha", 1.0f, 0.92f, 0.88f, 0.94f, 1.0f);
            // Alpha stays between 0.88 and 1.0, so the flame dims slightly but never fades
            // noticeably; this is the fastest channel, at 1000 to 1299 ms.
            alpha.setDuration(1000 + random.nextInt(300));
            alpha.setRepeatCount(ObjectAnimator.INFINITE);
            alpha.setStartDelay(baseDelay);
            alpha.setInterpolator(new AccelerateDecelerateInterpolator());
            alpha.start();
            flameAnimators.add(alpha);
            
            // Subtle candle glow pulsing and scaling
            if (candleGlow != null) {
                // Glow pulsing
                ObjectAnimator glowAlpha = ObjectAnimator.ofFloat(candleGlow, "alpha", 0.3f, 0.5f, 0.35f, 0.45f, 0.3f);
                // Keeps the glow between 0.3 and 0.5 alpha; this overrides any alpha the layout
                // gives the glow view while the animator runs.
                glowAlpha.setDuration(2000 + random.nextInt(500));
                glowAlpha.setRepeatCount(ObjectAnimator.INFINITE);
                glowAlpha.setStartDelay(baseDelay);
                glowAlpha.setInterpolator(new AccelerateDecelerateInterpolator());
                glowAlpha.start();
                flameAnimators.add(glowAlpha);
                
                // Glow expansion/contraction to match flame
                ObjectAnimator glowScaleX = ObjectAnimator.ofFloat(candleGlow, "scaleX", 1.0f, 1.1f, 0.95f, 1.05f, 1.0f);
                // The glow scales on slower cycles (2200 to 2699 ms) than the flame, so the glow
                // lags the flame's flicker.
                glowScaleX.setDuration(2200 + random.nextInt(500));
                glowScaleX.setRepeatCount(ObjectAnimator.INFINITE);
                glowScaleX.setStartDelay(baseDelay);
                glowScaleX.setInterpolator(new AccelerateDecelerateInterpolator());
                glowScaleX.start();
                flameAnimators.add(glowScaleX);
                
                // Its duration and delay differ slightly from the glow's X scale, so the glow does
                // not stay perfectly round as it pulses.
                ObjectAnimator glowScaleY = ObjectAnimator.ofFloat(candleGlow, "scaleY", 1.0f, 1.1f, 0.95f, 1.05f, 1.0f);
                glowScaleY.setDuration(2100 + random.nextInt(400));
                glowScaleY.setRepeatCount(ObjectAnimator.INFINITE);
                glowScaleY.setStartDelay(baseDelay + 100);
                glowScaleY.setInterpolator(new AccelerateDecelerateInterpolator());
                glowScaleY.start();
                flameAnimators.add(glowScaleY);
            }
        }
        
        /**
         * Returns the Hebrew-letter name of a Hebrew calendar year from a fixed table (5660-5820),
         * or the number itself for years outside the table.
         */
        private String getHebrewYearName(int hebrewYear) {
            // The range check comes first, so the table is never built for out-of-range years,
            // which go straight to the plain number.
            if (hebrewYear >= 5660 && hebrewYear <= 5820) {
                // The map is rebuilt on every in-range call and then discarded; it holds no state
                // between calls.
                Map<Integer, String> yearNames = new HashMap<>();
                yearNames.put(5660, "\u05ea\u05e8\"\u05e1");
                yearNames.put(5661, "\u05ea\u05e8\u05e1\"\u05d0");
                yearNames.put(5662, "\u05ea\u05e8\u05e1\"\u05d1");
                yearNames.put(5663, "\u05ea\u05e8\u05e1\"\u05d2");
                yearNames.put(5664, "\u05ea\u05e8\u05e1\"\u05d3");
                yearNames.put(5665, "\u05ea\u05e8\u05e1\"\u05d4");
                yearNames.put(5666, "\u05ea\u05e8\u05e1\"\u05d5");
                yearNames.put(5667, "\u05ea\u05e8\u05e1\"\u05d6");
                yearNames.put(5668, "\u05ea\u05e8\u05e1\"\u05d7");
                yearNames.put(5669, "\u05ea\u05e8\u05e1\"\u05d8");
                yearNames.put(5670, "\u05ea\u05e8\"\u05e2");
                yearNames.put(5671, "\u05ea\u05e8\u05e2\"\u05d0");
                yearNames.put(5672, "\u05ea\u05e8\u05e2\"\u05d1");
                yearNames.put(5673, "\u05ea\u05e8\u05e2\"\u05d2");
                yearNames.put(5674, "\u05ea\u05e8\u05e2\"\u05d3");
                yearNames.put(5675, "\u05ea\u05e8\u05e2\"\u05d4");
                yearNames.put(5676, "\u05ea\u05e8\u05e2\"\u05d5");
                yearNames.put(5677, "\u05ea\u05e8\u05e2\"\u05d6");
                yearNames.put(5678, "\u05ea\u05e8\u05e2\"\u05d7");
                yearNames.put(5679, "\u05ea\u05e8\u05e2\"\u05d8");
                yearNames.put(5680, "\u05ea\u05e8\"\u05e3");
                yearNames.put(5681, "\u05ea\u05e8\u05e4\"\u05d0");
                yearNames.put(5682, "\u05ea\u05e8\u05e4\"\u05d1");
                yearNames.put(5683, "\u05ea\u05e8\u05e4\"\u05d2");
                yearNames.put(5684, "\u05ea\u05e8\u05e4\"\u05d3");
                yearNames.put(5685, "\u05ea\u05e8\u05e4\"\u05d4");
                yearNames.put(5686, "\u05ea\u05e8\u05e4\"\u05d5");
                yearNames.put(5687, "\u05ea\u05e8\u05e4\"\u05d6");
                yearNames.put(5688, "\u05ea\u05e8\u05e4\"\u05d7");
                yearNames.put(5689, "\u05ea\u05e8\u05e4\"\u05d8");
                yearNames.put(5690, "\u05ea\u05e8\"\u05e5");
                yearNames.put(5691, "\u05ea\u05e8\u05e6\"\u05d0");
                yearNames.put(5692, "\u05ea\u05e8\u05e6\"\u05d1");
                yearNames.put(5693, "\u05ea\u05e8\u05e6\"\u05d2");
                yearNames.put(5694, "\u05ea\u05e8\u05e6\"\u05d3");
                yearNames.put(5695, "\u05ea\u05e8\u05e6\"\u05d4");
                yearNames.put(5696, "\u05ea\u05e8\u05e6\"\u05d5");
                yearNames.put(5697, "\u05ea\u05e8\u05e6\"\u05d6");
                yearNames.put(5698, "\u05ea\u05e8\u05e6\"\u05d7");
                yearNames.put(5699, "\u05ea\u05e8\u05e6\"\u05d8");
                yearNames.put(5700, "\u05ea\"\u05e9");
                yearNames.put(5701, "\u05ea\u05e9\"\u05d0");
                yearNames.put(5702, "\u05ea\u05e9\"\u05d1");
                yearNames.put(5703, "\u05ea\u05e9\"\u05d2");
                yearNames.put(5704, "\u05ea\u05e9\"\u05d3");
                yearNames.put(5705, "\u05ea\u05e9\"\u05d4");
                yearNames.put(5706, "\u05ea\u05e9\"\u05d5");
                yearNames.put(5707, "\u05ea\u05e9\"\u05d6");
                yearNames.put(5708, "\u05ea\u05e9\"\u05d7");
                yearNames.put(5709, "\u05ea\u05e9\"\u05d8");
                yearNames.put(5710, "\u05ea\u05e9\"\u05d9");
                yearNames.put(5711, "\u05ea\u05e9\u05d9\"\u05d0");
                yearNames.put(5712, "\u05ea\u05e9\u05d9\"\u05d1");
                yearNames.put(5713, "\u05ea\u05e9\u05d9\"\u05d2");
                yearNames.put(5714, "\u05ea\u05e9\u05d9\"\u05d3");
                yearNames.put(5715, "\u05ea\u05e9\u05d8\"\u05d5");
                yearNames.put(5716, "\u05ea\u05e9\u05d8\"\u05d6");
                yearNames.put(5717, "\u05ea\u05e9\u05d9\"\u05d6");
                yearNames.put(5718, "\u05ea\u05e9\u05d9\"\u05d7");
                yearNames.put(5719, "\u05ea\u05e9\u05d9\"\u05d8");
                yearNames.put(5720, "\u05ea\u05e9\"\u05da");
                yearNames.put(5721, "\u05ea\u05e9\u05db\"\u05d0");
                yearNames.put(5722, "\u05ea\u05e9\u05db\"\u05d1");
                yearNames.put(5723, "\u05ea\u05e9\u05db\"\u05d2");
                yearNames.put(5724, "\u05ea\u05e9\u05db\"\u05d3");
                yearNames.put(5725, "\u05ea\u05e9\u05db\"\u05d4");
                yearNames.put(5726, "\u05ea\u05e9\u05db\"\u05d5");
                yearNames.put(5727, "\u05ea\u05e9\u05db\"\u05d6");
                yearNames.put(5728, "\u05ea\u05e9\u05db\"\u05d7");
                yearNames.put(5729, "\u05ea\u05e9\u05db\"\u05d8");
                yearNames.put(5730, "\u05ea\u05e9\"\u05dc");
                yearNames.put(5731, "\u05ea\u05e9\u05dc\"\u05d0");
                yearNames.put(5732, "\u05ea\u05e9\u05dc\"\u05d1");
                yearNames.put(5733, "\u05ea\u05e9\u05dc\"\u05d2");
                yearNames.put(5734, "\u05ea\u05e9\u05dc\"\u05d3");
                yearNames.put(5735, "\u05ea\u05e9\u05dc\"\u05d4");
                yearNames.put(5736, "\u05ea\u05e9\u05dc\"\u05d5");
                yearNames.put(5737, "\u05ea\u05e9\u05dc\"\u05d6");
                yearNames.put(5738, "\u05ea\u05e9\u05dc\"\u05d7");
                yearNames.put(5739, "\u05ea\u05e9\u05dc\"\u05d8");
                yearNames.put(5740, "\u05ea\u05e9\"\u05dd");
                yearNames.put(5741, "\u05ea\u05e9\u05de\"\u05d0");
                yearNames.put(5742, "\u05ea\u05e9\u05de\"\u05d1");
                yearNames.put(5743, "\u05ea\u05e9\u05de\"\u05d2");
                yearNames.put(5744, "\u05ea\u05e9\u05de\"\u05d3");
                yearNames.put(5745, "\u05ea\u05e9\u05de\"\u05d4");
                yearNames.put(5746, "\u05ea\u05e9\u05de\"\u05d5");
                yearNames.put(5747, "\u05ea\u05e9\u05de\"\u05d6");
                yearNames.put(5748, "\u05ea\u05e9\u05de\"\u05d7");
                yearNames.put(5749, "\u05ea\u05e9\u05de\"\u05d8");
                yearNames.put(5750, "\u05ea\u05e9\"\u05df");
                yearNames.put(5751, "\u05ea\u05e9\u05e0\"\u05d0");
                yearNames.put(5752, "\u05ea\u05e9\u05e0\"\u05d1");
                yearNames.put(5753, "\u05ea\u05e9\u05e0\"\u05d2");
                yearNames.put(5754, "\u05ea\u05e9\u05e0\"\u05d3");
                yearNames.put(5755, "\u05ea\u05e9\u05e0\"\u05d4");
                yearNames.put(5756, "\u05ea\u05e9\u05e0\"\u05d5");
                yearNames.put(5757, "\u05ea\u05e9\u05e0\"\u05d6");
                yearNames.put(5758, "\u05ea\u05e9\u05e0\"\u05d7");
                yearNames.put(5759, "\u05ea\u05e9\u05e0\"\u05d8");
                yearNames.put(5760, "\u05ea\u05e9\"\u05e1");
                yearNames.put(5761, "\u05ea\u05e9\u05e1\"\u05d0");
                yearNames.put(5762, "\u05ea\u05e9\u05e1\"\u05d1");
                yearNames.put(5763, "\u05ea\u05e9\u05e1\"\u05d2");
                yearNames.put(5764, "\u05ea\u05e9\u05e1\"\u05d3");
                yearNames.put(5765, "\u05ea\u05e9\u05e1\"\u05d4");
                yearNames.put(5766, "\u05ea\u05e9\u05e1\"\u05d5");
                yearNames.put(5767, "\u05ea\u05e9\u05e1\"\u05d6");
                yearNames.put(5768, "\u05ea\u05e9\u05e1\"\u05d7");
                yearNames.put(5769, "\u05ea\u05e9\u05e1\"\u05d8");
                yearNames.put(5770, "\u05ea\u05e9\"\u05e2");
                yearNames.put(5771, "\u05ea\u05e9\u05e2\"\u05d0");
                yearNames.put(5772, "\u05ea\u05e9\u05e2\"\u05d1");
                yearNames.put(5773, "\u05ea\u05e9\u05e2\"\u05d2");
                yearNames.put(5774, "\u05ea\u05e9\u05e2\"\u05d3");
                yearNames.put(5775, "\u05ea\u05e9\u05e2\"\u05d4");
                yearNames.put(5776, "\u05ea\u05e9\u05e2\"\u05d5");
                yearNames.put(5777, "\u05ea\u05e9\u05e2\"\u05d6");
                yearNames.put(5778, "\u05ea\u05e9\u05e2\"\u05d7");
                yearNames.put(5779, "\u05ea\u05e9\u05e2\"\u05d8");
                yearNames.put(5780, "\u05ea\u05e9\"\u05e4");
                yearNames.put(5781, "\u05ea\u05e9\u05e4\"\u05d0");
                yearNames.put(5782, "\u05ea\u05e9\u05e4\"\u05d1");
                yearNames.put(5783, "\u05ea\u05e9\u05e4\"\u05d2");
                yearNames.put(5784, "\u05ea\u05e9\u05e4\"\u05d3");
                yearNames.put(5785, "\u05ea\u05e9\u05e4\"\u05d4");
                yearNames.put(5786, "\u05ea\u05e9\u05e4\"\u05d5");
                yearNames.put(5787, "\u05ea\u05e9\u05e4\"\u05d6");
                yearNames.put(5788, "\u05ea\u05e9\u05e4\"\u05d7");
                yearNames.put(5789, "\u05ea\u05e9\u05e4\"\u05d8");
                yearNames.put(5790, "\u05ea\u05e9\"\u05e5");
                yearNames.put(5791, "\u05ea\u05e9\u05e6\"\u05d0");
                yearNames.put(5792, "\u05ea\u05e9\u05e6\"\u05d1");
                yearNames.put(5793, "\u05ea\u05e9\u05e6\"\u05d2");
                yearNames.put(5794, "\u05ea\u05e9\u05e6\"\u05d3");
                yearNames.put(5795, "\u05ea\u05e9\u05e6\"\u05d4");
                yearNames.put(5796, "\u05ea\u05e9\u05e6\"\u05d5");
                yearNames.put(5797, "\u05ea\u05e9\u05e6\"\u05d6");
                yearNames.put(5798, "\u05ea\u05e9\u05e6\"\u05d7");
                yearNames.put(5799, "\u05ea\u05e9\u05e6\"\u05d8");
                yearNames.put(5800, "\u05ea\"\u05ea");
                yearNames.put(5801, "\u05ea\u05ea\"\u05d0");
                yearNames.put(5802, "\u05ea\u05ea\"\u05d1");
                yearNames.put(5803, "\u05ea\u05ea\"\u05d2");
                yearNames.put(5804, "\u05ea\u05ea\"\u05d3");
                yearNames.put(5805, "\u05ea\u05ea\"\u05d4");
                yearNames.put(5806, "\u05ea\u05ea\"\u05d5");
                yearNames.put(5807, "\u05ea\u05ea\"\u05d6");
                yearNames.put(5808, "\u05ea\u05ea\"\u05d7");
                yearNames.put(5809, "\u05ea\u05ea\"\u05d8");
                yearNames.put(5810, "\u05ea\u05ea\"\u05d9");
                yearNames.put(5811, "\u05ea\u05ea\u05d9\"\u05d0");
                yearNames.put(5812, "\u05ea\u05ea\u05d9\"\u05d1");
                yearNames.put(5813, "\u05ea\u05ea\u05d9\"\u05d2");
                yearNames.put(5814, "\u05ea\u05ea\u05d9\"\u05d3");
                yearNames.put(5815, "\u05ea\u05ea\u05d8\"\u05d5");
                yearNames.put(5816, "\u05ea\u05ea\u05d8\"\u05d6");
                yearNames.put(5817, "\u05ea\u05ea\u05d9\"\u05d6");
                yearNames.put(5818, "\u05ea\u05ea\u05d9\"\u05d7");
                yearNames.put(5819, "\u05ea\u05ea\u05d9\"\u05d8");
                yearNames.put(5820, "\u05ea\u05ea\"\u05da");
                // getOrDefault returns the plain number for any year inside the range that has no
                // entry in the table.
                return yearNames.getOrDefault(hebrewYear, String.valueOf(hebrewYear));
            }
            // Years outside the table, including negative or zero values, come back as their
            // decimal digits.
            return String.valueOf(hebrewYear);
        }
    }
}
