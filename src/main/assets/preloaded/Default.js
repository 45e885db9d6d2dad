{
    "application_mode": "internal",
    "edition": {
        "edition_id": 1,
        "edition_name": "welcome",
        "edition_title": "Welcome",
        "edition_summary": "The edition that comes with the app",
        "edition_cover_image": "",
        "edition_orientation": 2,
        "edition_internal_public": 1,
        "edition_internal_time_public": 1754006400,
        "edition_internal_version": 1,
        "edition_internal_force_update": 0,
        "edition_external_public": 1,
        "edition_external_time_public": 1754006400,
        "edition_external_version": 1,
        "edition_external_force_update": 0,
        "edition_is_default": 1
    }
}
