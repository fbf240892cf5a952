/*
 * Keeps the quick settings tile in step with the "dousatyuu" preference, and turns a tap into a
 * start of OnOffService, which performs the actual toggle. refreshTile runs when the tile is added
 * and on listening changes; onStartCommand runs when OnOffService restarts this service. Both map
 * true to active and false or missing to inactive.
 */
package jp.gartenia.android.bluelightfilter0;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingTileService extends TileService {

    private SharedPreferences prefs = null;

    @Override
    public void onTileAdded() {
        // タイルが追加された時に呼ばれる
        refreshTile();

    }

    @Override
    public void onTileRemoved() {
        // タイルが削除された時に
    }

    @Override
    public void onStartListening() {
        // タイルの状態更新を受け取る指示受けた時に呼ばれる
        refreshTile();

    }

    @Override
    public void onStopListening() {
        // タイルの状態更新を受け取る指示を解除した時に
        refreshTile();
    }

    /**
     * タイルのタップを実行したときに動作、
     */
    @Override
    public void onClick() {

        try {
            // With no tile object, nothing is drawn and OnOffService is not started.
            Tile tile = this.getQsTile();

            if (tile != null) {
                prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
                // The tile shows the state the toggle is about to produce before OnOffService
                // runs. A stored true, or a missing key, shows inactive; false shows active. This
                // matches OnOffService's own default of true.
                if (!(prefs.getBoolean("dousatyuu", true))) {
                    tile.setState(Tile.STATE_ACTIVE);
                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                }
                tile.updateTile();
                Intent intent = new Intent(getApplicationContext(), OnOffService.class);
                // OnOffService later restarts this service, which redraws the tile from the
                // flipped preference.
                startService(intent);
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /*タイルを更新する	*/
    public void refreshTile() {
        try {
            Tile tile = this.getQsTile();

            if (tile != null) {
                prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
                if (prefs.getBoolean("dousatyuu", false)) {
                    tile.setState(Tile.STATE_ACTIVE);

                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                }
                tile.updateTile();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Tile tile = this.getQsTile();

            if (tile != null) {
                prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);
                if (prefs.getBoolean("dousatyuu", false)) {
                    tile.setState(Tile.STATE_ACTIVE);

                } else {
                    tile.setState(Tile.STATE_INACTIVE);
                }
                tile.updateTile();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Started only to redraw the tile, so it stops as soon as that is done.
        stopSelf();
        return START_STICKY;
    }
}
