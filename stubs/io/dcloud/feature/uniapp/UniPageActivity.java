// Stand-in for the uni-app runtime (not served by any registry): the activity that shows the pages and
// forwards its activity results to the modules created for it.
package io.dcloud.feature.uniapp;

import android.app.Activity;
import android.content.Intent;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class UniPageActivity extends Activity {
    public final List<UniModule> modules = new ArrayList<>();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (UniModule module : modules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }
}
