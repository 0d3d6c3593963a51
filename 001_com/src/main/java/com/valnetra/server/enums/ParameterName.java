package com.valnetra.server.enums;

/**
 * Names configuration parameters in lowercase snake case, so valueOf needs the exact stored key,
 * such as "range_size".
 */
public enum ParameterName {
    // General Parameters Screen
    source_database_configuration,
    destination_database_configuration,
    destination_max_batch_size,
    destination_min_batch_size,
    source_fetch_size,
    range_size,
    /**
     * Users and tables each get exact and like variants for include and exclude, which gives eight
     * filter keys.
     */
    include_users_exact,
    include_users_like,
    exclude_users_exact,
    exclude_users_like,
    include_tables_exact,
    include_tables_like,
    exclude_tables_exact,
    exclude_tables_like,
    go_back_scn_step,
    maximum_transaction_length_sec,
    senders_email_login,
    senders_email_password,
    receivers_email_login,
    applicative_users,
    max_time_to_wait_for_kill_sessions_sec,
    filter_owner_at_database,
    dummy,
    wait_max_time_after_fetch_ms,
    wait_after_fetch_adaptive,
    max_verify_data_tries,
    nested_tables_enable,
    workflow_name
}
