/*
 * Data holder pairing an int id with one Account2 and an array of Account2, extending Model. The
 * setters store the references exactly as passed, and the full constructor calls them.
 */
package com.lorralix.net.model;

public class Session extends Model {
	private int id;
	private Account2 account;
	private Account2[] accounts;
	
	public Session(int id, Account2 account, Account2[] accounts){
		setId(id);
		setAccount(account);
		setAccounts(accounts);
	}
	
	public Session(){
	}	

	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Account2 getAccount() {
		return account;
	}
	public void setAccount(Account2 account) {
		this.account = account;
	}
	public Account2[] getAccounts() {
		return accounts;
	}
	public void setAccounts(Account2[] accounts) {
		this.accounts = accounts;
	}
}
