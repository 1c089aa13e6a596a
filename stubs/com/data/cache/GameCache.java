// Stand-in for the platform's data-cache library (com.data.cache): games, from the hash
// "game:<id>" in group1_db1 (fields pay and opt as JSON; the others make the game's info).
package com.data.cache;

import com.data.bean.GameBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taurus.core.entity.TObject;

import java.util.Map;

public class GameCache extends BaseCache {
    private static final Gson GSON = new Gson();

    public static GameBean getGame(int id) {
        Map<String, String> hash = hash("group1_db1", "game:" + id);
        if (hash.isEmpty()) {
            return null;
        }
        GameBean gb = new GameBean();
        gb.id = id;
        gb.pay = GSON.fromJson(hash.getOrDefault("pay", "{}"), new TypeToken<Map<String, Integer>>() {}.getType());
        gb.opt = GSON.fromJson(hash.getOrDefault("opt", "{}"), new TypeToken<Map<Integer, Integer>>() {}.getType());
        TObject info = new TObject();
        info.putInt("id", id);
        hash.forEach((k, v) -> {
            if (!k.equals("pay") && !k.equals("opt") && !k.equals("id")) {
                info.putUtfString(k, v);
            }
        });
        gb.info = info;
        return gb;
    }
}
