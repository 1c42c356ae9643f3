/*
 * Groups optional extra results for a trip. It holds lists of CO2, car-cost and energy-consumption
 * entries, created empty and handed out directly for callers to fill, plus one parking record.
 */
package com.ixvatro.efa.basic;

import java.util.ArrayList;

public class TripAddData {
	
	/**
	 * The nested classes are inner, not static, classes, so each instance must be made through an
	 * enclosing TripAddData, as in data.new TripAddCO2Data().
	 */
	public class TripAddCO2Data {
		public String name;
		public double emmissionUpperBoundary;
		public double emissionLowerBoundary;
	}
	
	public class TripAddDataCarCosts {
		public String name;
		public double totalCosts;
		public double deprecationCosts;
	}
	
	public class TripAddDataEnergyConsumption {
		public String profileName;
		public double caloriesByBike;
		public double caloriesByWalking;
	}
	
	public class TripAddParkingData {
		/**
		 * Each time value stays -1 until it is assigned.
		 */
		public int walkTimeToCar = -1;
		public int timeToFindCar = -1;
		public int walkTimeToDestination = -1;
	}
	
	private final ArrayList<TripAddCO2Data> co2Data =  new ArrayList<TripAddCO2Data>();
	private final ArrayList<TripAddDataEnergyConsumption> energyConsumption = new ArrayList<TripAddData.TripAddDataEnergyConsumption>();
	private final ArrayList<TripAddDataCarCosts> carCosts = new ArrayList<TripAddData.TripAddDataCarCosts>();
	/**
	 * Null until setParkingData is called.
	 */
	private TripAddParkingData parkingData;

	public ArrayList<TripAddDataCarCosts> getCarCosts() {
		return carCosts;
	}

	public ArrayList<TripAddCO2Data> getCo2Data() {
		return co2Data;
	}
	
	public ArrayList<TripAddDataEnergyConsumption> getEnergyConsumption() {
		return energyConsumption;
	}

	public TripAddParkingData getParkingData() {
		return parkingData;
	}

	public void setParkingData(TripAddParkingData parkingData) {
		this.parkingData = parkingData;
	}

}
