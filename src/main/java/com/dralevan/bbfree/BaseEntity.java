package com.dralevan.bbfree;

/**
 * Subclasses share this one static registry, and each core entity's constructor stores itself
 * there.
 */
public class BaseEntity {

	//Основной реестр сущностей
	protected static EntityRegistry sEntityRegistry = new EntityRegistry();
	
}
