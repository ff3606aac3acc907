package com.tandbergtv.neptune.authorization.service;

import com.tandbergtv.neptune.realm.persist.Module;

import java.util.List;

/**
 * The modules that a component declares, not yet stored, each with its permissions.
 */
public interface IModuleProvider {

    List<Module> getModules();
}
