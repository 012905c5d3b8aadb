/*
 * Builds one XML string from a file by replacing include tags, recursively, with the contents of
 * the files they name. Paths go through RepositoryService.resolveFilename, then readFileToString
 * loads either an absolute filesystem path or a relative asset path.
 */
package com.privotec.mobile.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@Singleton
public class XmlService {
	@Inject ApplicationService applicationService;
	@Inject RepositoryService repositoryService;

	/**
	 * Matches a self-closing tag named tt plus at least one word character, such as <ttInclude
	 * include="ui/a.xml"/>; group 1 is the whole tag and group 2 is ui/a.xml.
	 */
	Pattern includePattern = Pattern.compile("(<tt\\w+\\p{Space}+include=\"([0-9A-Za-z/\\.:\\-_]+)\"\\p{Space}*/>)", Pattern.MULTILINE);

	/**
	 * Generate the effective xml by loading the resource with the given path,
	 * and merging in the includes in the xml file.
	 * @param path the path of the xml file
	 * @return the effective xml, or null in case of an error
	 */
	public String generateEffectiveXml(String path) {
		String fullPath = repositoryService.resolveFilename(path);
		if (fullPath != null) {
			File file = new File(fullPath);
			try {
				String content = readFileToString(fullPath);
				if (content != null) {
					// The file length only sizes the writer's initial buffer; for an asset path it
					// is 0.
					StringWriter output = new StringWriter((int)file.length());
					processContentXml(content, output);
					return output.toString();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String readFileToString(String path) throws IOException {
		String s;
		// A leading slash selects the filesystem and returns null if the file is missing; any
		// other path is opened from the app assets and throws if absent.
		if (path.startsWith("/")) {
			s = (new File(path)).exists() ? FileUtils.readFileToString(new File(path)) : null;
		} else {
			InputStream  is = applicationService.getContext().getAssets().open(path);
			try {
				s = IOUtils.toString(is);
			} finally {
				IOUtils.closeQuietly(is);
			}
		}
		return s;
	}

	void processContentXml(String content, Writer output) throws IOException {
		Matcher matcher = includePattern.matcher(content);
		int endPos = 0;
		// find(endPos) resumes after the previous tag, so the text between tags is copied once and
		// each tag is replaced by its expanded include; a tag whose file cannot be resolved or
		// read is dropped.
		while (matcher.find(endPos)) {
			String include = matcher.group(2);
			int startPos = matcher.start(1);
			output.append(content.substring(endPos, startPos));
			endPos = matcher.end(1);
			String filename = repositoryService.resolveFilename(include);
			if (filename != null) {
				try {
					String included = readFileToString(filename);
					processContentXml(included, output);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				System.out.printf("File (%s) can not be resolved\n", include);
			}
		}
		// Writes the text after the last tag, or the whole content when no tag matched.
		output.write(content.substring(endPos, content.length()));
	}
}
