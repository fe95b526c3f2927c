/*
 * Maps the SERVICE_COMMUN section of sesam.ini onto a nested object whose two fields receive the
 * common-files directory and the SSV table directory through their BindingIni keys.
 */
package melmevan.structure;

import melmevan.filemanager.annotation.BindingIni;
import melmevan.filemanager.annotation.BindingIni.Category;

/**
 * sesam.ini : section [SERVICE_COMMUN] avec le repertoire des fichiers communs et celui des
 * tables SSV.
 */
public class SesamIni {

	@BindingIni(value = "SERVICE_COMMUN", type = Category.SECTION)
	ServiceCommun serviceCommun = new ServiceCommun();

	public ServiceCommun getServiceCommun() {
		return serviceCommun;
	}

	public static class ServiceCommun {
		@BindingIni("FileRepertoire")
		String fileRepertoire;

		@BindingIni("FileRepertoireTable")
		String fileRepertoireTable;

		public String getFileRepertoire() {
			return fileRepertoire;
		}

		public String getFileRepertoireTable() {
			return fileRepertoireTable;
		}
	}
}
