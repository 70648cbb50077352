/*
 * Checks that a requested directory lies inside the app's canonical data directory, under
 * app_flutter, files, code_cache or cache. It returns the resulting path, or a diagnostics map, or
 * throws IOException("PRIVATE_DIRECTORY_REJECTED"). A relative request is resolved against the
 * canonical root. An absolute one is first mapped from the declared data path, or from the
 * /data/data/<package> form, onto that root and must then start with it. Each path segment is then
 * walked from the root, which rejects symlinks, non-canonical parts and existing non-directories.
 */
package com.renvivel.whatsapp_plugin;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

final class MediaDirectory {
  static Object validate(Context context, Map<String, Object> request) throws IOException {
    var dataDirectory = context.getDataDir().getCanonicalFile();
    var relative = request.get("relativeDirectory");
    var absolute = request.get("directory");
    // A relativeDirectory string is checked first and takes priority over directory when both are
    // present.
    if (relative instanceof String && !validRelative((String) relative))
      throw new IOException("PRIVATE_DIRECTORY_REJECTED");
    var resolved =
        relative instanceof String
            ? new File(dataDirectory, (String) relative)
            : absolute instanceof String && new File((String) absolute).isAbsolute()
                ? new File((String) absolute)
                : null;
    if (resolved == null) throw new IOException("PRIVATE_DIRECTORY_REJECTED");
    var rawPath = resolved.getAbsolutePath();
    var declaredData = context.getDataDir().getAbsolutePath();
    // Example: if getDataDir is /a/pkg and its canonical form is /b/pkg, then /a/pkg/files/x
    // becomes /b/pkg/files/x.
    if (rawPath.startsWith(declaredData + "/"))
      rawPath = dataDirectory + rawPath.substring(declaredData.length());
    var packageData = "/data/data/" + context.getPackageName();
    if (rawPath.startsWith(packageData + "/"))
      rawPath = dataDirectory + rawPath.substring(packageData.length());
    var prefix = dataDirectory.getPath() + "/";
    if (!rawPath.startsWith(prefix)) throw new IOException("PRIVATE_DIRECTORY_REJECTED");
    var relativePath = rawPath.substring(prefix.length());
    // Runs the relative check again on the mapped path, so an absolute request must also name an
    // allowed top-level folder.
    if (!validRelative(relativePath)) throw new IOException("PRIVATE_DIRECTORY_REJECTED");
    var current = dataDirectory;
    // Checks every prefix, not just the final path, so a symlink at any depth is rejected;
    // segments that do not exist yet still pass.
    for (var segment : relativePath.split("/")) {
      current = new File(current, segment);
      if (Files.isSymbolicLink(current.toPath())
          || !current.getAbsolutePath().equals(current.getCanonicalPath())
          || (current.exists() && !current.isDirectory()))
        throw new IOException("PRIVATE_DIRECTORY_REJECTED");
    }
    // Only a Boolean.TRUE withDiagnostics yields the map; any other value, or no value, returns
    // the plain path string.
    if (!Boolean.TRUE.equals(request.get("withDiagnostics"))) return current.getPath();
    var diagnostics = new HashMap<String, Object>();
    diagnostics.put("path", current.getPath());
    diagnostics.put("relativeDirectory", relativePath);
    diagnostics.put("validatorVersion", 2);
    return diagnostics;
  }

  static boolean validRelative(String value) {
    // Limit -1 keeps trailing empty segments, so "files/" or "cache//x" fails the empty-segment
    // test; NUL characters are rejected too.
    var segments = value.split("/", -1);
    if (segments.length == 0
        || !segments[0].equals("app_flutter")
            && !segments[0].equals("files")
            && !segments[0].equals("code_cache")
            && !segments[0].equals("cache")) return false;
    for (var segment : segments)
      if (segment.isEmpty() || segment.equals(".") || segment.equals("..") || segment.indexOf(0) >= 0)
        return false;
    return true;
  }
}
