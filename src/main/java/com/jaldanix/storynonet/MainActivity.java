/*
 * Builds the start grid from the PLAYERS array. The adapter has one item per entry. Each bound
 * cell looks up that activity's manifest entry through the PackageManager to get its label, and
 * starts the activity with an explicit intent when tapped.
 */
package com.jaldanix.storynonet;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start screen: a grid with a cell for each player screen, showing its label; a tap opens it.
 */
public class MainActivity extends Activity {
    /**
     * Order here is the grid order. Every class must be declared in the manifest, or binding its
     * cell throws.
     */
    static final Class<?>[] PLAYERS = {
            Audioplayer_1592489594_501b8804ff.class, Audioplayer_1592489594_50393f4b39.class,
            Audioplayer_1592489595_4dfe9b043b.class, Audioplayer_1592489595_b7bb2e1174.class,
            Audioplayer_1592489596_6a13288d40.class, Audioplayer_1592489597_4078e5f902.class,
            Audioplayer_1592489597_8608bdec6c.class, Audioplayer_1592489598_1855efad17.class,
            Audioplayer_1592489598_4bfabae396.class, Audioplayer_1592489598_4d7682e3f9.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        RecyclerView grid = findViewById(R.id.players);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(new PlayerAdapter());
    }

    private final class PlayerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Empty anonymous subclass because RecyclerView.ViewHolder is abstract; the inflated
            // root must be a TextView, since binding casts it.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.player_cell, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView cell = (TextView) holder.itemView;
            ComponentName player = new ComponentName(MainActivity.this, PLAYERS[position]);
            try {
                // loadLabel uses the activity's own label, falling back to the application's label
                // when the activity has none.
                cell.setText(getPackageManager().getActivityInfo(player, 0).loadLabel(getPackageManager()));
            } catch (PackageManager.NameNotFoundException e) {
                // An undeclared activity fails at bind time instead of leaving a blank cell.
                throw new IllegalStateException(player + " is not declared", e);
            }
            // Each bind replaces the listener, so a recycled cell starts the player for its
            // current position.
            cell.setOnClickListener(view -> startActivity(new Intent().setComponent(player)));
        }

        @Override
        public int getItemCount() {
            // One cell per PLAYERS entry, ten in all.
            return PLAYERS.length;
        }
    }
}
