// Stand-in for Minecraft's TextureManager (class_1060): textures kept by their identifier.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 previous = textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public void method_4615(class_2960 id) {
        class_1044 removed = textures.remove(id);
        if (removed != null) {
            removed.close();
        }
    }

    /**
     * Unknown ids give null; Minecraft's getTexture loads them from resources instead.
     */
    public class_1044 getTexture(class_2960 id) {
        return textures.get(id);
    }
}
