// Stand-in for Bukkit's PlayerTextures: a profile's skin and cape URLs.
package org.bukkit.profile;

import java.net.URL;

public class PlayerTextures {
    private URL skin;
    private SkinModel skinModel = SkinModel.CLASSIC;
    private URL cape;

    public enum SkinModel {
        CLASSIC, SLIM
    }

    public void setSkin(URL skin, SkinModel skinModel) {
        this.skin = skin;
        this.skinModel = skinModel;
    }

    public void setCape(URL cape) {
        this.cape = cape;
    }
}
