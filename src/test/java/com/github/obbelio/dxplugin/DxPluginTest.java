/*
 * Integration tests for the plugin's preBuild and clean tasks, each driving the gradle executable
 * in its own process. The @Before step builds a throwaway app from example/'s build script and
 * manifest, with settings.gradle including this checkout as a build and local.properties pointing
 * at the stub SDK. Each test may edit build.gradle or seed assets, runs tasks, then inspects
 * src/main/assets.
 */
package com.github.obbelio.dxplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the real gradle on a copy of example/ that takes the plugin from this checkout.
public class DxPluginTest {

    /**
     * Gives each test a fresh folder that is removed afterwards, so outputs from one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File app;
    private File assets;

    @Before
    public void copyExample() throws IOException {
        // The working directory; example/ and stubs/ are resolved under it.
        File root = new File("").getAbsoluteFile();
        app = tmp.newFolder("app");
        assets = new File(app, "src/main/assets");
        for (String path : new String[]{"build.gradle", "src/main/AndroidManifest.xml"})
            FileUtils.copyFile(new File(root, "example/" + path), new File(app, path));
        write("settings.gradle", "includeBuild '" + root + "'\n");
        write("local.properties", "sdk.dir=" + new File(root, "stubs/android-sdk") + "\n");
    }

    @Test
    public void preBuildDexesEachModuleAndWritesIndex() throws Exception {
        // A pom-only module has no artifact to dex.
        write("build.gradle", read("build.gradle")
                + "dependencies { assets 'org.apache.commons:commons-parent:52' }\n");
        gradle("preBuild");
        List<Map<String, Object>> index = new Gson().fromJson(read("src/main/assets/" + DxPlugin.JSON), List.class);
        // The pom-only module is the third entry and has no file or asset keys, so it is removed
        // before the dexed modules are checked.
        assertEquals("{group=org.apache.commons, id=commons-parent, v=52}", index.remove(2).toString());
        assertEquals(2, index.size());
        assertEquals("{group=commons-lang, id=commons-lang, v=2.6, file=commons-lang-2.6.jar, asset=commons-lang-2.6.dex}",
                index.get(0).toString());
        Map<String, Object> beanutils = index.get(1);
        assertEquals("commons-beanutils-1.9.4.jar", beanutils.get("file"));
        // Joins the top-level modules with beanutils' nested deps, so indexes 2 and 3 are those
        // deps and every asset gets the header check below.
        List<Map<String, Object>> modules = new ArrayList<>(index);
        modules.addAll((List<Map<String, Object>>) beanutils.get("deps"));
        assertEquals("commons-logging", modules.get(2).get("id"));
        assertEquals("commons-collections", modules.get(3).get("id"));
        for (Map<String, Object> module : modules)
            assertTrue(read("src/main/assets/" + module.get("asset")).startsWith("dex\n"));
    }

    @Test
    public void cleanDeletesDexFilesAndIndex() throws Exception {
        gradle("preBuild");
        gradle("clean");
        // Clean must leave the assets folder in place but empty.
        assertArrayEquals(new String[0], assets.list());
    }

    @Test
    public void cleanWithoutAssetsDependenciesKeepsFiles() throws Exception {
        // Drops every four-space-indented assets dependency line.
        write("build.gradle", read("build.gradle").replaceAll("    assets .*\n", ""));
        write("src/main/assets/old.dex", "dex\n");
        write("src/main/assets/" + DxPlugin.JSON, "[]");
        gradle("clean");
        // With no assets dependencies, clean leaves the stale dex and the index alone.
        assertArrayEquals(new String[]{"gradle-android-dx.json", "old.dex"}, assets.list());
    }

    private void gradle(String task) throws Exception {
        File log = tmp.newFile();
        Process process = new ProcessBuilder("gradle", "-p", app.getPath(), task)
                .redirectErrorStream(true).redirectOutput(log).start();
        // Gradle's combined output is the failure message, so a failed build shows its log.
        assertEquals(FileUtils.readFileToString(log, StandardCharsets.UTF_8), 0, process.waitFor());
    }

    private String read(String path) throws IOException {
        // ISO_8859_1 maps each byte to one char, so binary dex files can be compared as text.
        return FileUtils.readFileToString(new File(app, path), StandardCharsets.ISO_8859_1);
    }

    private void write(String path, String text) throws IOException {
        FileUtils.writeStringToFile(new File(app, path), text, StandardCharsets.UTF_8);
    }
}
