/*
 * Feeds a RecyclerView grid of memorial cards from a list of MemberItem entries, using a large
 * layout for TODAY items and a regular one for every other type. The host supplies the list
 * through updateItems and a height budget through setAvailableHeight, and bind reads both on each
 * call. Each bind applies the current theme's frame drawable and inner card colour, sizes the card
 * from its type, fills or blanks the text views, and starts a staggered fade-and-slide entry.
 * Holders bound to a real member also start looping flame and glow animators, which they keep so
 * the next such bind can cancel them. getSpanSize gives the share of a 20-span row that each type
 * takes.
 */
package com.galvevel.memorial;

import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MemorialGridAdapter extends RecyclerView.Adapter<MemorialGridAdapter.MemberViewHolder> {

    /**
     * Matches the row width that the span sizes in getSpanSize are chosen to fill exactly.
     */
    private static final int SPAN_COUNT = 20;
    /**
     * Backing list for every position. It is never null after the constructor or updateItems. It
     * holds the caller's list by reference, so later edits to that list go unseen until a notify
     * call.
     */
    private List<MemberItem> items;
    private java.util.Random random = new java.util.Random();
    /**
     * Height budget that bind divides among card rows and writes into the card's layout params. A
     * value of 0 leaves each card at its inflated height.
     */
    private int availableHeight = 0;

    public MemorialGridAdapter() {
        this.items = new ArrayList<>();
    }

    /**
     * Does not notify the adapter. Cards already bound keep their old height until they are bound
     * again, for example after updateItems or reanimateCards.
     */
    public void setAvailableHeight(int height) {
        this.availableHeight = height;
    }

    public int getAvailableHeight() {
        return availableHeight;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < items.size()) {
            return items.get(position).getType().ordinal();
        }
        return 0;
    }

    @NonNull
    @Override
    public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layoutId;
        // Check if this is a TODAY card (large)
        if (viewType == MemberItem.ItemType.TODAY.ordinal()) {
            layoutId = R.layout.item_member_card_large;
        } else {
            // WEEK, MONTH and any other type share this layout. They differ only in span width and
            // the height that bind sets.
            layoutId = R.layout.item_member_card;
        }
        
        // attachToRoot is false because RecyclerView attaches the view itself. The parent is
        // passed so the root's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        
        // Set the frame background immediately when the view is created
        // Try both methods like we do in bind()
        int frameResId = DisplaySettingsConfig.getMemorialFrameDrawable(view.getContext());
        // A zero id means no frame resource was resolved for the current settings, so the layout's
        // own background stays.
        if (frameResId != 0) {
            // Method 1: Try setting as Drawable first
            Drawable frameDrawable = view.getContext().getResources().getDrawable(frameResId, null);
            if (frameDrawable != null) {
                view.setBackground(frameDrawable);
            } else {
                // Method 2: Fallback to setting as resource ID
                view.setBackgroundResource(frameResId);
            }
        }
        
        return new MemberViewHolder(view);
    }

    // Calculate the span size (width) of the item based on its type
    public int getSpanSize(int position) {
        // A position past the list gets a single span instead of reaching items.get and failing.
        if (position >= items.size()) return 1;
        
        MemberItem item = items.get(position);
        switch (item.getType()) {
            case TODAY:
                return 10; // 2 boxes: 10 * 2 = 20 (full width)
            case WEEK:
                return 5;  // 4 boxes: 4 * 5 = 20 (full width)
            default:
                // MONTH falls here along with any other type that is not TODAY or WEEK.
                return 4;  // 5 boxes: 5 * 4 = 20 (full width)
        }
    }

    @Override
    public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
        // Unlike getItemViewType, this has no range check, so position must lie inside items.
        MemberItem item = items.get(position);
        holder.bind(item.getMember(), position, item.getType(), availableHeight);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void updateItems(List<MemberItem> newItems) {
        // A null list becomes an empty one. The full notify rebinds every visible holder, which
        // replays the entry animation and restarts the flame animators of member cards.
        this.items = newItems != null ? newItems : new ArrayList<>();
        notifyDataSetChanged();
    }

    public void reanimateCards() {
        // Trigger re-animation by notifying data set changed
        notifyDataSetChanged();
    }

    /**
     * Caches the card's views once at creation. bind then restyles, resizes and refills them for
     * whatever item the holder is recycled onto.
     */
    static class MemberViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView motherText;
        private TextView dateText;
        private TextView tnzbhText;
        /**
         * cardView and frameView both point at the root item view. One is used for height and
         * alpha, the other for the frame background.
         */
        private View cardView;
        /**
         * First direct CardView child of the root. It stays null when the root has none, and bind
         * then skips the inner colour.
         */
        private androidx.cardview.widget.CardView innerCardView;
        private View frameView;
        /**
         * The candle views may be missing from a layout. Every use checks them for null.
         */
        private View candleFlame;
        private View candleGlow;
        // The flame animators this holder started last, cancelled before a rebind starts new ones.
        private final List<ObjectAnimator> flameAnimators = new ArrayList<>();

        public MemberViewHolder(@NonNull View itemView) {
            super(itemView);
            cardView = itemView; // This is the frame (outer view with background)
            frameView = itemView; // The frame is the root view
            
            // Find the inner CardView (child view)
            if (itemView instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) itemView;
                // Only direct children are searched, and the loop stops at the first CardView it
                // meets.
                for (int i = 0; i < group.getChildCount(); i++) {
                    android.view.View child = group.getChildAt(i);
                    if (child instanceof androidx.cardview.widget.CardView) {
                        innerCardView = (androidx.cardview.widget.CardView) child;
                        break;
                    }
                }
            }
            
            // bind uses these four text views with no null checks, so both card layouts must
            // contain these ids.
            nameText = itemView.findViewById(R.id.member_name);
            motherText = itemView.findViewById(R.id.member_mother);
            dateText = itemView.findViewById(R.id.member_date);
            tnzbhText = itemView.findViewById(R.id.member_tnzbh);
            candleFlame = itemView.findViewById(R.id.candle_flame);
            candleGlow = itemView.findViewById(R.id.candle_glow);
        }

        /**
         * Runs in this fixed order: frame and theme colour, height, text and visibility, flame
         * animators, then the entry animation. The entry step reads the alpha chosen earlier, so
         * it must stay last.
         */
        public void bind(Member member, int position, MemberItem.ItemType type, int availableHeight) {
            // Always update the frame to ensure it's correct for current theme
            try {
                // The frame is looked up again on each bind, so a holder created under an older
                // theme picks up the current one when it is recycled.
                int frameResId = DisplaySettingsConfig.getMemorialFrameDrawable(frameView.getContext());
                String currentTheme = DisplaySettingsConfig.getTheme();
                // Only the exact string "curtain" selects the other inner colour. A null theme
                // compares as false through equals.
                boolean isCurtainTheme = "curtain".equals(currentTheme);
                
                android.util.Log.d("MemorialGridAdapter", "bind() called - position: " + position + ", theme: " + currentTheme + ", frameResId: " + frameResId);
                
                if (frameResId != 0) {
                    // Always set as Drawable to ensure it's properly updated
                    android.graphics.drawable.Drawable frameDrawable = 
                        frameView.getContext().getResources().getDrawable(frameResId, null);
                    if (frameDrawable != null) {
                        frameView.setBackground(frameDrawable);
                        android.util.Log.d("MemorialGridAdapter", "Successfully set frame background using Drawable - resId: " + frameResId);
                    } else {
                        // Fallback: try setBackgroundResource
                        frameView.setBackgroundResource(frameResId);
                        android.util.Log.d("MemorialGridAdapter", "Used setBackgroundResource fallback - resId: " + frameResId);
                    }
                } else {
                    // With a zero id the frame left from the previous bind, or from the layout,
                    // stays in place.
                    android.util.Log.e("MemorialGridAdapter", "ERROR: Failed to get frame drawable - theme: " + currentTheme);
                }
                
                // Always ensure inner card background is set for the current theme
                if (innerCardView != null) {
                    // Both branches set a colour on every bind, so a recycled holder never keeps a
                    // colour from another theme.
                    if (isCurtainTheme) {
                        innerCardView.setCardBackgroundColor(0x80123456);
                    } else {
                        innerCardView.setCardBackgroundColor(0xff1a1a1a);
                    }
                }
            } catch (Exception e) {
                // Any failure in theme lookup or drawable loading is logged here. bind then
                // carries on, so the card still gets its size, text and animation.
                android.util.Log.e("MemorialGridAdapter", "Exception in bind() while updating frame: " + e.getMessage(), e);
            }
            
            // Set card height based on type and available height
            ViewGroup.LayoutParams params = cardView.getLayoutParams();
            // Worked example: an availableHeight of 1000 gives TODAY 250 and WEEK or MONTH 200.
            // Any other type starts at 0 and ends at the 80 floor. TODAY also hits the floor below
            // 320, as do WEEK and MONTH below 400.
            if (availableHeight > 0) {
                int cardHeight = 0;
                if (type == MemberItem.ItemType.TODAY) {
                    // TODAY cards: a quarter of the available height
                    cardHeight = availableHeight / 4;
                } else if (type == MemberItem.ItemType.WEEK) {
                    cardHeight = availableHeight / 5;
                } else if (type == MemberItem.ItemType.MONTH) {
                    // MONTH cards: same logic as WEEK cards - divide by 5
                    cardHeight = availableHeight / 5;
                }
                // Ensure minimum height
                cardHeight = Math.max(cardHeight, 80);
                params.height = cardHeight;
                // Writing the params back is what makes the view re-lay out with the new height.
                // Mutating them alone would not.
                cardView.setLayoutParams(params);
                // Force refresh by setting min height
                cardView.setMinimumHeight(cardHeight);
            }
            
            // Empty slots use INVISIBLE rather than GONE, so the card keeps its full footprint in
            // the grid. Only the name text is cleared; the other views are just hidden.
            if (member == null) {
                // Empty spot - pale initially, will be revealed by animation
                nameText.setText("");
                nameText.setVisibility(View.INVISIBLE);
                motherText.setVisibility(View.INVISIBLE);
                dateText.setVisibility(View.INVISIBLE);
                tnzbhText.setVisibility(View.INVISIBLE);
                // Hide candle for empty slots
                if (candleFlame != null) {
                    candleFlame.setVisibility(View.INVISIBLE);
                }
                if (candleGlow != null) {
                    candleGlow.setVisibility(View.INVISIBLE);
                }
                cardView.setAlpha(0.05f); // Very pale initially
            } else {
                // Real member card
                nameText.setVisibility(View.VISIBLE);
                
                // Name - larger text
                String memorialSuffix = member.getMemorialSuffix();
                // A null suffix falls back to a fixed default string. An empty suffix is kept,
                // which leaves a trailing space after the name.
                if (memorialSuffix == null) {
                    memorialSuffix = "ז״ל";
                }
                String nameWithMemorial = member.getName() + " " + memorialSuffix;
                nameText.setText(nameWithMemorial);
                
                // Mother name
                if (member.getGender() != null && !member.getGender().isEmpty() && 
                    member.getMotherName() != null && !member.getMotherName().isEmpty()) {
                    // Both gender and mother name must be non-empty. Otherwise the line is GONE,
                    // which collapses the row instead of leaving a gap.
                    String motherInfo = member.getGender() + " " + member.getMotherName();
                    motherText.setText(motherInfo);
                    motherText.setVisibility(View.VISIBLE);
                } else {
                    motherText.setVisibility(View.GONE);
                }
                
                // Hebrew date with Hebrew year name
                if (member.getHebrewDate() != null && !member.getHebrewDate().isEmpty()) {
                    String dateLine = member.getHebrewDate();
                    // Add Hebrew year name if available
                    if (member.getDeathYear() != null) {
                        // getDeathYear is compared with null, so it returns a boxed value. That
                        // value is unboxed here into getHebrewYearName's int parameter.
                        String yearName = getHebrewYearName(member.getDeathYear());
                        // With a death year of 5784, the line becomes the date, a space, and the
                        // table string for 5784 in parentheses. A year outside 5660 to 5820 shows
                        // its digits, for example " (5900)".
                        dateLine = dateLine + " (" + yearName + ")";
                    }
                    dateText.setText(dateLine);
                    dateText.setVisibility(View.VISIBLE);
                } else {
                    dateText.setVisibility(View.GONE);
                }
                
                // Always shown
                tnzbhText.setText("ת.נ.צ.ב.ה");
                tnzbhText.setVisibility(View.VISIBLE);
                
                // Show candle for real member cards
                if (candleFlame != null) {
                    candleFlame.setVisibility(View.VISIBLE);
                }
                if (candleGlow != null) {
                    candleGlow.setVisibility(View.VISIBLE);
                }
                
                // Full alpha undoes the 0.05 an empty binding may have left on this recycled view.
                cardView.setAlpha(1.0f);
            }
            
            // Animate candle flame for real member cards
            if (member != null) {
                // Only real members restart the flame. The restart also cancels the animators this
                // holder started on its previous member bind.
                animateCandleFlame();
            }
            
            // Animate card appearance (fade and slide in)
            // cardView is this same itemView, so the entry fade starts from 0 and ends at the alpha
            // the branches above set.
            float shownAlpha = cardView.getAlpha();
            // Resetting before animate() means a recycled holder caught mid-animation starts again
            // from the same offset and transparency.
            itemView.setAlpha(0f);
            itemView.setTranslationY(20f);
            itemView.animate()
                .alpha(shownAlpha)
                .translationY(0f)
                .setDuration(300)
                .setStartDelay(Math.min(position, 10) * 50) // Stagger animation, at most 500 ms
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
        }

        /**
         * Starts up to eight looping property animators on the flame and glow views and records
         * each one in flameAnimators. All share one random start delay, with small fixed offsets
         * on some.
         */
        private void animateCandleFlame() {
            // A recycled holder reuses the same candle views. Infinite animators from an earlier
            // bind would otherwise keep running beside the new ones and fight over the same
            // properties.
            for (ObjectAnimator running : flameAnimators) running.cancel();
            flameAnimators.clear();
            // Old animators are cleared before this check, so a layout with no flame view still
            // drops them.
            if (candleFlame == null) return;

            // A fresh Random is created on every call, separate from the adapter's field.
            Random random = new Random();

            // Random starting delay for variation
            long startDelay = random.nextInt(500);

            // More intense and fluid horizontal sway animation (left to right)
            ObjectAnimator swayAnimator = ObjectAnimator.ofFloat(candleFlame, "translationX", -1.5f, 1.5f, -1.0f, 1.0f, -1.5f);
            // Sway runs 1500 to 1999 ms. Its keyframes begin and end at -1.5, so each repeat
            // restarts without a jump. Every keyframe list in this method follows that same
            // first-equals-last rule.
            swayAnimator.setDuration(1500 + random.nextInt(500)); // Slightly varied
            // INFINITE repeats stop only when a later call to this method cancels them.
            swayAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            swayAnimator.setStartDelay(startDelay);
            swayAnimator.setInterpolator(new android.view.animation.LinearInterpolator());
            swayAnimator.start();
            flameAnimators.add(swayAnimator);

            // More intense vertical flicker animation
            ObjectAnimator flickerYAnimator = ObjectAnimator.ofFloat(candleFlame, "translationY", -1.0f, 1.0f, -0.5f, 0.5f, -1.0f);
            // Each property draws its own duration range, 1200 to 1599 ms here, so the properties
            // drift out of phase with one another over time.
            flickerYAnimator.setDuration(1200 + random.nextInt(400)); // Slightly varied
            flickerYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            flickerYAnimator.setStartDelay(startDelay + 100); // Slight offset
            flickerYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            flickerYAnimator.start();
            flameAnimators.add(flickerYAnimator);

            // More intense scale flicker animation - more visible size changes
            ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(candleFlame, "scaleX", 1.0f, 1.08f, 0.95f, 1.05f, 1.0f);
            // The horizontal scale runs 1800 to 2199 ms against the vertical scale's 1600 to 2099
            // ms. The flame therefore stretches unevenly rather than growing uniformly.
            scaleXAnimator.setDuration(1800 + random.nextInt(400)); // Slightly varied
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setStartDelay(startDelay);
            scaleXAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            scaleXAnimator.start();
            flameAnimators.add(scaleXAnimator);

            ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(candleFlame, "scaleY", 1.0f, 1.10f, 0.92f, 1.06f, 1.0f);
            scaleYAnimator.setDuration(1600 + random.nextInt(500)); // Slightly varied
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setStartDelay(startDelay + 50); // Slight offset
            scaleYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            scaleYAnimator.start();
            flameAnimators.add(scaleYAnimator);

            // More intense rotation animation (left to right sway)
            ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(candleFlame, "rotation", -1.5f, 1.5f, -1.0f, 1.0f, -1.5f);
            // Rotation is the slowest flame cycle, 2000 to 2499 ms, and swings between -1.5 and
            // 1.5 degrees.
            rotationAnimator.setDuration(2000 + random.nextInt(500));
            rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotationAnimator.setStartDelay(startDelay);
            rotationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            rotationAnimator.start();
            flameAnimators.add(rotationAnimator);

            // Add flickering alpha effect - more visible
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(candleFlame, "alpha", 1.0f, 0.92f, 0.88f, 0.94f, 1.0f);
            // The flame's own alpha cycles between 0.88 and 1.0. On screen it multiplies with the
            // card's alpha, which is still rising during the entry fade.
            alphaAnimator.setDuration(1000 + random.nextInt(300));
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setStartDelay(startDelay);
            alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            alphaAnimator.start();
            flameAnimators.add(alphaAnimator);

            // Animate the glow with intense flickering
            if (candleGlow != null) {
                // Pulsing glow opacity - more intense
                ObjectAnimator glowAlphaAnimator = ObjectAnimator.ofFloat(candleGlow, "alpha", 0.3f, 0.5f, 0.35f, 0.45f, 0.3f);
                // This drives the glow's alpha between 0.3 and 0.5 whatever the layout set. It is
                // started only when the layout has a glow view.
                glowAlphaAnimator.setDuration(2000 + random.nextInt(500));
                glowAlphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                glowAlphaAnimator.setStartDelay(startDelay);
                glowAlphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                glowAlphaAnimator.start();
                flameAnimators.add(glowAlphaAnimator);

                // Glow scale pulsing - more intense
                ObjectAnimator glowScaleXAnimator = ObjectAnimator.ofFloat(candleGlow, "scaleX", 1.0f, 1.10f, 0.95f, 1.05f, 1.0f);
                // Glow scaling runs slower than the flame's, from 2100 to 2699 ms across both
                // axes, so the glow pulses behind the faster flicker.
                glowScaleXAnimator.setDuration(2200 + random.nextInt(500));
                glowScaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                glowScaleXAnimator.setStartDelay(startDelay); // Use same startDelay for sync
                glowScaleXAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                glowScaleXAnimator.start();
                flameAnimators.add(glowScaleXAnimator);

                ObjectAnimator glowScaleYAnimator = ObjectAnimator.ofFloat(candleGlow, "scaleY", 1.0f, 1.10f, 0.95f, 1.05f, 1.0f);
                glowScaleYAnimator.setDuration(2100 + random.nextInt(400));
                glowScaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                glowScaleYAnimator.setStartDelay(startDelay + 100); // Slight offset for variation
                glowScaleYAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                glowScaleYAnimator.start();
                flameAnimators.add(glowScaleYAnimator);
            }
        }

        /**
         * Looks up a fixed table covering 5660 through 5820 and returns plain decimal digits for
         * any year outside it. For example, 5650 returns "5650".
         */
        private String getHebrewYearName(int yearNumber) {
            // Map Hebrew year numbers to their Hebrew name representations
            // Covers years 5660 to 5820

            if (yearNumber < 5660 || yearNumber > 5820) {
                // For years outside the map range, return the number as fallback
                return String.valueOf(yearNumber);
            }

            // The table is built fresh on every call, with a key put for each year from 5660 to
            // 5820.
            Map<Integer, String> yearMap = new HashMap<>();

            yearMap.put(5660, "תר\"ס"); yearMap.put(5661, "תרס\"א"); yearMap.put(5662, "תרס\"ב");
            yearMap.put(5663, "תרס\"ג"); yearMap.put(5664, "תרס\"ד"); yearMap.put(5665, "תרס\"ה");
            yearMap.put(5666, "תרס\"ו"); yearMap.put(5667, "תרס\"ז"); yearMap.put(5668, "תרס\"ח");
            yearMap.put(5669, "תרס\"ט"); yearMap.put(5670, "תר\"ע"); yearMap.put(5671, "תרע\"א");
            yearMap.put(5672, "תרע\"ב"); yearMap.put(5673, "תרע\"ג"); yearMap.put(5674, "תרע\"ד");
            yearMap.put(5675, "תרע\"ה"); yearMap.put(5676, "תרע\"ו"); yearMap.put(5677, "תרע\"ז");
            yearMap.put(5678, "תרע\"ח"); yearMap.put(5679, "תרע\"ט"); yearMap.put(5680, "תר\"ף");
            yearMap.put(5681, "תרפ\"א"); yearMap.put(5682, "תרפ\"ב"); yearMap.put(5683, "תרפ\"ג");
            yearMap.put(5684, "תרפ\"ד"); yearMap.put(5685, "תרפ\"ה"); yearMap.put(5686, "תרפ\"ו");
            yearMap.put(5687, "תרפ\"ז"); yearMap.put(5688, "תרפ\"ח"); yearMap.put(5689, "תרפ\"ט");
            yearMap.put(5690, "תר\"ץ"); yearMap.put(5691, "תרצ\"א"); yearMap.put(5692, "תרצ\"ב");
            yearMap.put(5693, "תרצ\"ג"); yearMap.put(5694, "תרצ\"ד"); yearMap.put(5695, "תרצ\"ה");
            yearMap.put(5696, "תרצ\"ו"); yearMap.put(5697, "תרצ\"ז"); yearMap.put(5698, "תרצ\"ח");
            yearMap.put(5699, "תרצ\"ט"); yearMap.put(5700, "ת\"ש"); yearMap.put(5701, "תש\"א");
            yearMap.put(5702, "תש\"ב"); yearMap.put(5703, "תש\"ג"); yearMap.put(5704, "תש\"ד");
            yearMap.put(5705, "תש\"ה"); yearMap.put(5706, "תש\"ו"); yearMap.put(5707, "תש\"ז");
            yearMap.put(5708, "תש\"ח"); yearMap.put(5709, "תש\"ט"); yearMap.put(5710, "תש\"י");
            yearMap.put(5711, "תשי\"א"); yearMap.put(5712, "תשי\"ב"); yearMap.put(5713, "תשי\"ג");
            yearMap.put(5714, "תשי\"ד"); yearMap.put(5715, "תשט\"ו"); yearMap.put(5716, "תשט\"ז");
            yearMap.put(5717, "תשי\"ז"); yearMap.put(5718, "תשי\"ח"); yearMap.put(5719, "תשי\"ט");
            yearMap.put(5720, "תש\"ך"); yearMap.put(5721, "תשכ\"א"); yearMap.put(5722, "תשכ\"ב");
            yearMap.put(5723, "תשכ\"ג"); yearMap.put(5724, "תשכ\"ד"); yearMap.put(5725, "תשכ\"ה");
            yearMap.put(5726, "תשכ\"ו"); yearMap.put(5727, "תשכ\"ז"); yearMap.put(5728, "תשכ\"ח");
            yearMap.put(5729, "תשכ\"ט"); yearMap.put(5730, "תש\"ל"); yearMap.put(5731, "תשל\"א");
            yearMap.put(5732, "תשל\"ב"); yearMap.put(5733, "תשל\"ג"); yearMap.put(5734, "תשל\"ד");
            yearMap.put(5735, "תשל\"ה"); yearMap.put(5736, "תשל\"ו"); yearMap.put(5737, "תשל\"ז");
            yearMap.put(5738, "תשל\"ח"); yearMap.put(5739, "תשל\"ט"); yearMap.put(5740, "תש\"ם");
            yearMap.put(5741, "תשמ\"א"); yearMap.put(5742, "תשמ\"ב"); yearMap.put(5743, "תשמ\"ג");
            yearMap.put(5744, "תשמ\"ד"); yearMap.put(5745, "תשמ\"ה"); yearMap.put(5746, "תשמ\"ו");
            yearMap.put(5747, "תשמ\"ז"); yearMap.put(5748, "תשמ\"ח"); yearMap.put(5749, "תשמ\"ט");
            yearMap.put(5750, "תש\"ן"); yearMap.put(5751, "תשנ\"א"); yearMap.put(5752, "תשנ\"ב");
            yearMap.put(5753, "תשנ\"ג"); yearMap.put(5754, "תשנ\"ד"); yearMap.put(5755, "תשנ\"ה");
            yearMap.put(5756, "תשנ\"ו"); yearMap.put(5757, "תשנ\"ז"); yearMap.put(5758, "תשנ\"ח");
            yearMap.put(5759, "תשנ\"ט"); yearMap.put(5760, "תש\"ס"); yearMap.put(5761, "תשס\"א");
            yearMap.put(5762, "תשס\"ב"); yearMap.put(5763, "תשס\"ג"); yearMap.put(5764, "תשס\"ד");
            yearMap.put(5765, "תשס\"ה"); yearMap.put(5766, "תשס\"ו"); yearMap.put(5767, "תשס\"ז");
            yearMap.put(5768, "תשס\"ח"); yearMap.put(5769, "תשס\"ט"); yearMap.put(5770, "תש\"ע");
            yearMap.put(5771, "תשע\"א"); yearMap.put(5772, "תשע\"ב"); yearMap.put(5773, "תשע\"ג");
            yearMap.put(5774, "תשע\"ד"); yearMap.put(5775, "תשע\"ה"); yearMap.put(5776, "תשע\"ו");
            yearMap.put(5777, "תשע\"ז"); yearMap.put(5778, "תשע\"ח"); yearMap.put(5779, "תשע\"ט");
            yearMap.put(5780, "תש\"פ"); yearMap.put(5781, "תשפ\"א"); yearMap.put(5782, "תשפ\"ב");
            yearMap.put(5783, "תשפ\"ג"); yearMap.put(5784, "תשפ\"ד"); yearMap.put(5785, "תשפ\"ה");
            yearMap.put(5786, "תשפ\"ו"); yearMap.put(5787, "תשפ\"ז"); yearMap.put(5788, "תשפ\"ח");
            yearMap.put(5789, "תשפ\"ט"); yearMap.put(5790, "תש\"ץ"); yearMap.put(5791, "תשצ\"א");
            yearMap.put(5792, "תשצ\"ב"); yearMap.put(5793, "תשצ\"ג"); yearMap.put(5794, "תשצ\"ד");
            yearMap.put(5795, "תשצ\"ה"); yearMap.put(5796, "תשצ\"ו"); yearMap.put(5797, "תשצ\"ז");
            yearMap.put(5798, "תשצ\"ח"); yearMap.put(5799, "תשצ\"ט"); yearMap.put(5800, "ת\"ת");
            yearMap.put(5801, "תת\"א"); yearMap.put(5802, "תת\"ב"); yearMap.put(5803, "תת\"ג");
            yearMap.put(5804, "תת\"ד"); yearMap.put(5805, "תת\"ה"); yearMap.put(5806, "תת\"ו");
            yearMap.put(5807, "תת\"ז"); yearMap.put(5808, "תת\"ח"); yearMap.put(5809, "תת\"ט");
            yearMap.put(5810, "תת\"י"); yearMap.put(5811, "תתי\"א"); yearMap.put(5812, "תתי\"ב");
            yearMap.put(5813, "תתי\"ג"); yearMap.put(5814, "תתי\"ד"); yearMap.put(5815, "תתט\"ו");
            yearMap.put(5816, "תתט\"ז"); yearMap.put(5817, "תתי\"ז"); yearMap.put(5818, "תתי\"ח");
            yearMap.put(5819, "תתי\"ט"); yearMap.put(5820, "תת\"ך");

            // The getOrDefault fallback repeats the out-of-range result for any key missing from
            // the table.
            return yearMap.getOrDefault(yearNumber, String.valueOf(yearNumber));
        }
    }
}
