/*
 * Holds a member's name, sex, age, height, weight and phone, with one getter and setter each and
 * no checks.
 */
package com.fenvoro.android.bean;

/**
 * Member profile as parsed by Gson; the field names match the reply keys exactly.
 */
public class UserInfo {

	private String Name;

	private String Sex;

	/**
	 * When the reply lacks the key, these ints stay 0, so 0 cannot be told apart from a missing
	 * value.
	 */
	private int Age;

	private int Height;

	private int Weight;

	private String Phone;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public String getSex() {
		return Sex;
	}

	public void setSex(String sex) {
		Sex = sex;
	}

	public int getAge() {
		return Age;
	}

	public void setAge(int age) {
		Age = age;
	}

	public int getHeight() {
		return Height;
	}

	public void setHeight(int height) {
		Height = height;
	}

	public int getWeight() {
		return Weight;
	}

	public void setWeight(int weight) {
		Weight = weight;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}
}
