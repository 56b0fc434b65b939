/*
 * Adds an "assets" dependency configuration to an Android application project and, through the
 * processAssetsDexs task, passes the first artifact of every resolved module to AssetsDex.dex with
 * the main assets directory. The task then writes the module tree as a pretty-printed JSON index
 * into that same directory. preBuild is made to depend on the task, and clean first deletes the
 * generated .dex files and the index. getAssetsPath is the single place both tasks read the target
 * directory from.
 */
package com.github.obbelio.dxplugin;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.AndroidSourceDirectorySet;
import com.android.build.gradle.api.AndroidSourceSet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.ModuleVersionIdentifier;
import org.gradle.api.artifacts.ResolvedArtifact;
import org.gradle.api.artifacts.ResolvedDependency;
import org.gradle.api.tasks.util.PatternSet;

public class DxPlugin implements Plugin<Project> {

    /**
     * Name of the index file; apply's clean action matches it at any depth under the assets
     * directory.
     */
    public static String JSON = "gradle-android-dx.json";

    /**
     * Walks the dependency graph depth-first, giving one ordered map per module with keys group,
     * id, v, then file and asset when an artifact exists, then deps. Example: if a depends on b, b
     * sits inside a's deps list.
     */
    public ArrayList<Object> toMap(File assets, Set<ResolvedDependency> dependencies) {
        ArrayList<Object> list = new ArrayList<>();
        for (ResolvedDependency d : dependencies) {
            LinkedHashMap<String, Object> o = new LinkedHashMap<>();
            ModuleVersionIdentifier m = d.getModule().getId();
            String id = m.getName();
            String group = m.getGroup();
            String v = m.getVersion();
            o.put("group", group);
            o.put("id", id);
            o.put("v", v);
            // Only the first artifact of each module is dexed; a module with no artifacts, such
            // as a pom-only one, is listed without "file" and "asset".
            Set<ResolvedArtifact> artifacts = d.getModuleArtifacts();
            if (!artifacts.isEmpty()) {
                File file = artifacts.iterator().next().getFile();
                File out = AssetsDex.dex(file, assets);
                Path rel = assets.toPath().relativize(out.toPath());
                o.put("file", file.getName());
                o.put("asset", rel.toString());
            }
            // Children are handled by the same method, so a module reached through two parents is
            // dexed and listed under each of them.
            ArrayList<Object> deps = toMap(assets, d.getChildren());
            if (deps.size() > 0) {
                o.put("deps", deps);
            }
            list.add(o);
        }
        return list;
    }

    /**
     * Needs the Android application extension and uses only the first source directory of the main
     * assets set.
     */
    public File getAssetsPath(Project project) {
        AppExtension ext = project.getExtensions().findByType(AppExtension.class);
        AndroidSourceSet sourceSet = ext.getSourceSets().getByName("main");
        AndroidSourceDirectorySet assetDirs = sourceSet.getAssets();
        Set<File> srcDirs = assetDirs.getSrcDirs();
        return srcDirs.iterator().next();
    }

    public File jsonFile(Project project) {
        File assets = getAssetsPath(project);
        return new File(assets, JSON);
    }

    @Override
    public void apply(Project project) {
        // Registered before the configuration exists, but it only runs at execution time, so the
        // lookup below succeeds.
        project.getTasks().getByName("clean").doFirst(new Action<Task>() {
            @Override
            public void execute(Task task) {
                Project proj = task.getProject();
                // Nothing is deleted when the assets configuration resolves to no files.
                if (proj.getConfigurations().getByName("assets").isEmpty())
                    return;
                // remove generated dex files and the index json from the assets folder
                proj.delete(proj.fileTree(getAssetsPath(proj)).matching(
                        new PatternSet().include("**/*.dex").include("**/" + JSON)));
            }
        });
        project.getConfigurations().create("assets");
        // Resolving the configuration inside doLast keeps dependency resolution out of the
        // configuration phase.
        final Task processAssetsDexs = project.getTasks().create("processAssetsDexs", DefaultTask.class, task -> {
            task.doLast(last -> {
                Project proj = task.getProject();
                Object o = toMap(getAssetsPath(proj), proj.getConfigurations().getByName("assets")
                        .getResolvedConfiguration().getFirstLevelModuleDependencies());
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                String str = gson.toJson(o);
                File json = jsonFile(proj);
                try {
                    FileUtils.writeStringToFile(json, str, Charset.defaultCharset());
                } catch (IOException e) {
                    // Wrapped because Action.execute cannot throw checked exceptions; the build
                    // then fails.
                    throw new RuntimeException(e);
                }
            });
        });
        // preBuild is looked up only after evaluation, because calling getByName before that task
        // exists would throw.
        project.afterEvaluate(evaluated -> {
            evaluated.getTasks().getByName("preBuild").dependsOn(processAssetsDexs);
        });
    }
}
