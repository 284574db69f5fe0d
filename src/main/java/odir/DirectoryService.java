/*
 * Declares the contract for a directory service: account operations keyed by user name, with
 * passwords passed as javax.crypto SealedObject values, and storage operations addressed by
 * java.net.URI. Every method declares throws Exception, so callers must handle or propagate
 * failures.
 */
package odir;

import java.net.URI;

import javax.crypto.SealedObject;

public interface DirectoryService {
        /**
         * Returns a String, unlike register, which returns a boolean.
         */
        public String login(String user,SealedObject password) throws Exception;
        public boolean logout(String user) throws Exception;
	public boolean executeOn(URI location,String user) throws Exception;
	public boolean executeOff(URI location,String user) throws Exception;
	public boolean register(String user,SealedObject password) throws Exception;
	public boolean erase(String user) throws Exception;
	public String user(String user) throws Exception;

        public boolean put(URI location,byte[] data,String user) throws Exception;
        public byte[] get(URI location,String user) throws Exception;
	public boolean append(URI location,byte[] data,String user) throws Exception;
	/**
	 * The offset is a long but length is an int, because one Java array holds at most
	 * Integer.MAX_VALUE bytes.
	 */
	public byte[] cut(URI location,String user,long offset,int length) throws Exception;
	public byte[] execute(URI location,byte[] parameter_seal,String user) throws Exception;
	public boolean delete(URI location,String user) throws Exception;
	public boolean directory(URI location,String user) throws Exception;
	public boolean isDirectory(URI location,String user) throws Exception;
	public String list(URI location,String user) throws Exception;
	public boolean remove(URI location,String user) throws Exception;
	/**
	 * merge, split and delete_split take no user argument, unlike the other URI operations.
	 */
	public boolean merge(URI location,String target_file,int parts) throws Exception;
	public boolean split(URI location,int split_number,String target_name) throws Exception;
	public boolean delete_split(URI location,String target_name,int split_number) throws Exception;
}
