package com.github.obbelio.dxplugin;

import com.android.dx.command.dexer.DxContext;
import com.android.dx.command.dexer.Main;

import java.io.File;
import java.io.IOException;

public class AssetsDex {

    // Dexes a module's jar into the assets folder, as <jar name>.dex, with the host's dx dexer.
    public static File dex(File file, File assets) {
        File out = new File(assets, file.getName().replaceFirst("\\.jar$", "") + ".dex");
        assets.mkdirs();
        DxContext context = new DxContext();
        Main.Arguments arguments = new Main.Arguments();
        arguments.parseCommandLine(new String[]{"--output=" + out.getPath(), file.getPath()}, context);
        try {
            if (new Main(context).run(arguments) != 0)
                throw new RuntimeException("dx failed to dex " + file);
        } catch (IOException e) {
            // Rethrown unchecked so a dx failure fails the task.
            throw new RuntimeException("dx failed to dex " + file, e);
        }
        return out;
    }
}
