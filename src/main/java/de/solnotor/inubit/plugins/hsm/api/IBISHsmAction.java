package de.solnotor.inubit.plugins.hsm.api;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

import de.solnotor.inubit.plugins.hsm.HsmConnectorException;

import java.io.InputStream;

/**
 * An action will be usable within the IBISHsmAdapter
 * 
 *
 */
public interface IBISHsmAction {


  /**
   * Entry point of every action within the IBISHsmAdapter
   * @param configProperties
   * @param actionProperties
   * @param inputs sufficient input streams as they would be passed to the module itself
   * @return the resulting output stream
   */
  public InputStream perform(ModulePropertyHandler configProperties, ModulePropertyHandler actionProperties, InputStream[] inputs) throws HsmConnectorException;

}
