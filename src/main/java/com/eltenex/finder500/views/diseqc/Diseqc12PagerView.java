/*
 * Hosts a ViewPager of one-line command pages built from a fixed table. Each page reports its
 * bytes to diseqcPagerListener, which passes them through prepareCommand and then on to this
 * view's own listener. Subclasses change the bytes by overriding prepareCommand, and the outer
 * listener must be set before any page sends a command.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.eltenex.R;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;

public class Diseqc12PagerView extends DiseqcBaseView implements View.OnClickListener {
    /**
     * The outer listener is read each time a command arrives, not when pages are built, so setting
     * it after construction still works.
     */
    DiseqcCommandListener diseqcPagerListener = new DiseqcCommandListener() {
        @Override
        public void onCommandSelected(byte[] command) {
            listener.onCommandSelected(prepareCommand(command));
        }
    };

    public Diseqc12PagerView(Context context) {
        super(context);
    }

    public Diseqc12PagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Diseqc12PagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void init(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View parent = li.inflate(R.layout.view_diseqc_pager, this, true);
        ViewPager viewPager = parent.findViewById(R.id.container);

        viewPager.setAdapter(new PagerAdapter() {

            // The array order sets the page order and the titles. The empty second field is the
            // command string, which only the command-carrying page types use.
            private OneLineViewEntity[] oneLineViews ={
                    new OneLineViewEntity("Drive Motor continuously","",R.layout.view_diseqc_one_line_move_continuously),
                    new OneLineViewEntity("Drive Motor NN steps","",R.layout.view_diseqc_one_line_move_step),
                    new OneLineViewEntity("Position NN","",R.layout.view_diseqc_one_line_position),
                    new OneLineViewEntity("Limits","",R.layout.view_diseqc_one_line_limits),
                    new OneLineViewEntity("Reset","",R.layout.view_diseqc_one_line_reset),
            };


            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @Override
            public int getCount() {
                return oneLineViews.length;
            }

            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                DiseqcBaseView ds;
                // The layout id picks the page class; the parameter and default branches also copy
                // the entry's command string into the new page.
                switch (oneLineViews[position].getViewId()) {
                    case R.layout.view_diseqc_one_line_move_continuously:
                        ds = new DiseqcOneLineMotorContView(getContext());
                        break;
                    case R.layout.view_diseqc_one_line_move_step:
                        ds = new DiseqcOneLineMotorStepsView(getContext());
                        break;
                    case R.layout.view_diseqc_one_line_position:
                        ds = new DiseqcOneLinePositionView(getContext());
                        break;
                    case R.layout.view_diseqc_one_line_limits:
                        ds = new DiseqcOneLineLimitsView(getContext());
                        break;
                    case R.layout.view_diseqc_one_line_reset:
                        ds = new DiseqcOneLineReset(getContext());
                        break;
                    case R.layout.view_diseqc_one_line_send_parameter:
                        ds = new DiseqcOneLineParameterView(getContext());
                        ds.setCommand(oneLineViews[position].getCommand());
                        break;
                    default:
                        ds = new DiseqcOneLineSendView(getContext());
                        ds.setCommand(oneLineViews[position].getCommand());
                }
                // Pages report to the internal listener rather than the outer one, so
                // prepareCommand always sees their bytes first.
                ds.setDiseqcCommandListener(diseqcPagerListener);
                container.addView(ds);
                // The page itself is returned as the key object, which is why isViewFromObject
                // compares by identity and destroyItem can cast it back to a View.
                return ds;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View)object);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return oneLineViews[position].getName();
            }

        });
    }

    /**
     * Hook that returns the bytes unchanged here; Diseqc12ElevationPagerView overrides it to
     * rewrite one byte.
     */
    byte[] prepareCommand(byte[] command) {
        return command;
    }
    public void resetSelector() {
        // do nothing;
    }
}
