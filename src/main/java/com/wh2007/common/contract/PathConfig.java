/*
 * Directory paths under the app's root folder, grouped by OEM brand. As interface constants they
 * are computed once, when the interface is first initialized, so OemInfo.getBrand must already
 * return the right brand by then. Each subfolder is baseDir, a separator and its name, for example
 * <root>/<brand>/log.
 */
package com.wh2007.common.contract;

import java.io.File;

import shared.text.LogMessageBuilder;
import com.wh2007.mvp.cache.PathProvider;
import com.wh2007.mvp.locale.Locales;
import com.wh2007.oem.OemInfo;

public interface PathConfig extends Locales {
    String baseDir = PathProvider.getRootDir() + File.separator + OemInfo.getBrand();
    String logDir = LogMessageBuilder.concat(new StringBuilder().append(baseDir), File.separator, "log");
    String cacheDir = LogMessageBuilder.concat(new StringBuilder().append(baseDir), File.separator, "cache");
    String pictureDir = LogMessageBuilder.concat(new StringBuilder().append(baseDir), File.separator, "picture");
    String downloadDir = LogMessageBuilder.concat(new StringBuilder().append(baseDir), File.separator, "download");
}
